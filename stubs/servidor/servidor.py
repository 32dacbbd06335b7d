#!/usr/bin/env python3
"""Stand-in for the app's PHP backend and for the address search service (OpenStreetMap
Nominatim's search form), which can't be had here. Python 3, standard library only.

    python3 stubs/servidor/servidor.py PORT

POST <any path>?acao=ACAO with a form body: cadastrar, login, salvar_face, validar_face,
cadastrar_passageiro, login_passageiro, answered in the JSON the app reads.
GET <any path ending in /search>?q=TERM&format=json&limit=N: the addresses of enderecos.json,
beside this file, whose display_name holds the term, without regard to case or accents.
Drivers, passengers and face descriptors are kept in memory while it runs.
"""
import hashlib
import json
import math
import secrets
import sys
import threading
import unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlsplit

LIMIAR_FACE = 0.1  # largest Euclidean distance between two descriptors of the same face (fractions of its box)
ENDERECOS = json.loads((Path(__file__).with_name("enderecos.json")).read_text(encoding="utf-8"))

trava = threading.Lock()
motoristas = []   # dicts: id, nome, cpf, usuario, senha (hash), and the rest of the form
passageiros = []
faces = {}        # motorista id -> descriptor (list of floats)


def hash_senha(senha):
    return hashlib.sha256(senha.encode("utf-8")).hexdigest()


def sem_acento(texto):
    return "".join(c for c in unicodedata.normalize("NFKD", texto) if not unicodedata.combining(c)).casefold()


def cadastrar(lista, form, campos, chave_id):
    dados = {c: form.get(c, "") for c in campos}
    if not dados["nome"] or not dados["cpf"] or not form.get("senha"):
        return {"sucesso": False, "erro": "Preencha todos os campos obrigatórios"}
    dados["usuario"] = dados["usuario"] or dados["cpf"]
    if any(u["cpf"] == dados["cpf"] or u["usuario"] == dados["usuario"] for u in lista):
        return {"sucesso": False, "erro": "CPF ou usuário já cadastrado"}
    dados["id"] = len(lista) + 1
    dados["senha"] = hash_senha(form["senha"])
    lista.append(dados)
    return {"sucesso": True, chave_id: dados["id"], "token": secrets.token_hex(16)}


def entrar(lista, form):
    usuario = form.get("usuario", "")
    for u in lista:
        if usuario in (u["cpf"], u["usuario"]) and u["senha"] == hash_senha(form.get("senha", "")):
            return u
    return None


def distancia(a, b):
    if len(a) != len(b):
        return math.inf
    return math.sqrt(sum((x - y) ** 2 for x, y in zip(a, b)))


def descriptor(form):
    try:
        valores = [float(v) for v in json.loads(form.get("descriptor", ""))]
        return valores or None
    except (ValueError, TypeError):
        return None


def motorista_por_id(form):
    return next((m for m in motoristas if str(m["id"]) == form.get("id")), None)


def responder(acao, form):
    """Returns (HTTP status, JSON answer) for one backend action."""
    if acao == "cadastrar":
        return 200, cadastrar(motoristas, form, ["nome", "cpf", "dn", "whatsapp", "email", "chave_pix", "usuario"],
                              "motorista_id")
    if acao == "cadastrar_passageiro":
        return 200, cadastrar(passageiros, form, ["nome", "cpf", "whatsapp", "email", "usuario"], "passageiro_id")
    if acao in ("login", "login_passageiro"):
        motorista = acao == "login"
        u = entrar(motoristas if motorista else passageiros, form)
        if u is None:
            return 200, {"sucesso": False, "erro": "CPF ou senha incorretos"}
        dados = {k: u[k] for k in ("id", "nome", "cpf", "usuario")}
        if motorista:
            dados["tem_face"] = u["id"] in faces
        return 200, {"sucesso": True, "token": secrets.token_hex(16),
                     "motorista" if motorista else "passageiro": dados}
    if acao == "salvar_face":
        m, d = motorista_por_id(form), descriptor(form)
        if m is None:
            return 404, {"sucesso": False, "erro": "Motorista não encontrado"}
        if d is None:
            return 400, {"sucesso": False, "erro": "Descriptor inválido"}
        faces[m["id"]] = d
        return 200, {"sucesso": True}
    if acao == "validar_face":
        m, d = motorista_por_id(form), descriptor(form)
        salvo = faces.get(m["id"]) if m else None
        return 200, {"match": bool(salvo and d and distancia(salvo, d) < LIMIAR_FACE)}
    return 400, {"sucesso": False, "erro": "Ação desconhecida"}


def buscar(query):
    termo = sem_acento(query.get("q", [""])[0].strip())
    try:
        limite = int(query.get("limit", ["10"])[0])
    except ValueError:
        limite = 10
    achados = [e for e in ENDERECOS if termo and termo in sem_acento(e["display_name"])]
    return achados[:max(limite, 0)]


class Servidor(BaseHTTPRequestHandler):
    def enviar(self, status, corpo):
        dados = json.dumps(corpo, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path.endswith("/search"):
            self.enviar(200, buscar(parse_qs(url.query)))
        else:
            self.enviar(404, {"erro": "não encontrado"})

    def do_POST(self):
        url = urlsplit(self.path)
        tamanho = int(self.headers.get("Content-Length") or 0)
        corpo = self.rfile.read(tamanho).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(corpo, keep_blank_values=True).items()}
        acao = parse_qs(url.query).get("acao", [""])[0]
        with trava:
            status, resposta = responder(acao, form)
        self.enviar(status, resposta)


if __name__ == "__main__":
    porta = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    servidor = ThreadingHTTPServer(("127.0.0.1", porta), Servidor)
    print(f"servidor em http://127.0.0.1:{porta} (api: /api.php, busca: /search)", flush=True)
    servidor.serve_forever()
