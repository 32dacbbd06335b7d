/*
 * Declares an empty internal class with no members or behavior.
 */
package br.com.beltenex.rotavapt

internal class LocaisSalvosLocalExternalSyntheticBackport0
