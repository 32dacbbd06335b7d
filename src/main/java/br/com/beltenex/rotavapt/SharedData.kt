package br.com.beltenex.rotavapt

/**
 * Dados de corrida compartilhados dentro do app.
 * Usa timestamp para que cada corrida nova seja consumida uma única vez.
 */
object SharedData {
    var valor: String = ""
    var kmPickup: String = ""
    var minPickup: String = ""
    var kmViagem: String = ""
    var minViagem: String = ""
    var nota: String = ""
    var temDados: Boolean = false

    /** Timestamp da última atualização de dados de corrida */
    var ultimaAtualizacao: Long = 0L

    /** Timestamp da última corrida que foi consumida */
    var timestampConsumido: Long = 0L

    /** Registra que uma nova corrida foi detectada */
    fun marcarNovo() {
        ultimaAtualizacao = System.currentTimeMillis()
    }

    /** Verifica se há uma corrida nova que ainda não foi consumida */
    fun temDadoNovo(): Boolean =
        temDados && ultimaAtualizacao > timestampConsumido

    /** Marca a corrida atual como já consumida */
    fun consumir() {
        timestampConsumido = ultimaAtualizacao
    }

    /**
     * The timestamps are left untouched, so after limpar() nothing is new until temDados is true
     * again.
     */
    fun limpar() {
        valor = ""
        kmPickup = ""
        minPickup = ""
        kmViagem = ""
        minViagem = ""
        nota = ""
        temDados = false
    }
}
