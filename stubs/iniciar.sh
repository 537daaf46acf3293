#!/usr/bin/env bash
# Substitutos do que o SerproID Desktop usa fora deste projeto (ver README): gera a PKI de teste
# (tools/ e stubs/gerado/, chaves nunca versionadas), o arquivo hosts e o trust store que apontam o
# programa para o servidor substituto, liga o driver PKCS#11 ao SoftHSM2 e inicia
# stubs/ServidorApi.java em segundo plano. Pode ser executado de novo: reaproveita o que já existe.
# Uso (como root: porta 443 e /usr/lib): stubs/iniciar.sh [versão mínima aceita pelo servidor]
set -euo pipefail
cd "$(dirname "$0")/.."
G=stubs/gerado
NOMES="certapi.example hom.certapi.example dev.certapi.example test.certapi.example"
MINIMA="${1:-0}"

# ac ARQUIVO "NOME" [EMISSOR]: certificado de AC em tools/ARQUIVO.crt (raiz quando não há emissor)
ac() {
	local ext="basicConstraints=critical,CA:true
keyUsage=critical,keyCertSign,cRLSign"
	emitir "tools/$1.crt" "$G/$1.key" "/C=BR/O=ICP-Brasil/OU=TESTE/CN=$2 - TESTE" "$ext" "${3:-}"
}

# emitir CERT CHAVE SUJEITO EXTENSOES [EMISSOR]
emitir() {
	if [ -z "$5" ]; then
		openssl req -x509 -newkey rsa:2048 -nodes -keyout "$2" -out "$1" -days 3650 -subj "$3" \
			-addext "$(echo "$4" | head -1)" -addext "$(echo "$4" | tail -1)" 2>/dev/null
	else
		openssl req -new -newkey rsa:2048 -nodes -keyout "$2" -subj "$3" 2>/dev/null |
			openssl x509 -req -days 3650 -CA "tools/$5.crt" -CAkey "$G/$5.key" \
				-set_serial "0x$(openssl rand -hex 8)" -extfile <(echo "$4") -out "$1" 2>/dev/null
	fi
	sleep 1 # cada nível da cadeia com notBefore posterior ao do emissor
}

if [ ! -f "$G/confianca.p12" ]; then
	rm -rf "$G" tools
	mkdir -p "$G/certificados" tools
	ac ICP-Brasil "Autoridade Certificadora Raiz Brasileira v1"
	ac ICP-Brasilv2 "Autoridade Certificadora Raiz Brasileira v2"
	ac ICP-Brasilv5 "Autoridade Certificadora Raiz Brasileira v5"
	ac acserprov4 "Autoridade Certificadora SERPRO v4" ICP-Brasilv5
	ac acserproacfv5 "Autoridade Certificadora do SERPRO Final v5" acserprov4
	n=1
	for nome in "NOME DE TESTE UM:11111111111" "NOME DE TESTE DOIS:22222222222"; do
		emitir "$G/certificados/$n.crt" "$G/certificados/$n.key" "/C=BR/O=ICP-Brasil/OU=TESTE/CN=$nome" \
			"keyUsage=critical,digitalSignature,nonRepudiation,keyEncipherment" acserproacfv5
		n=$((n + 1))
	done
	san=$(printf 'DNS:%s,' $NOMES)
	openssl req -x509 -newkey rsa:2048 -nodes -keyout "$G/servidor.key" -out "$G/servidor.crt" -days 3650 \
		-subj "/CN=certapi.example" -addext "subjectAltName=${san%,}" 2>/dev/null
	openssl pkcs12 -export -in "$G/servidor.crt" -inkey "$G/servidor.key" -out "$G/servidor.p12" -passout pass:serproid
	keytool -importcert -noprompt -alias servidor -file "$G/servidor.crt" -keystore "$G/confianca.p12" \
		-storetype PKCS12 -storepass serproid >/dev/null 2>&1
fi

# Os nomes do servidor e o nome desta máquina apontam para ela mesma (-Djdk.net.hosts.file)
printf '127.0.0.1 %s\n' localhost $NOMES "$(hostname)" > "$G/hosts"

# Driver PKCS#11 do SerproID: substituído pelo módulo do SoftHSM2
[ -e /usr/lib/libserproidp11.so ] || ln -s /usr/lib/softhsm/libsofthsm2.so /usr/lib/libserproidp11.so

# Servidor: reinicia só se não estiver no ar com a mesma versão mínima
if [ -f "$G/servidor.pid" ] && kill -0 "$(cat "$G/servidor.pid")" 2>/dev/null; then
	[ "$(cat "$G/versao-minima")" = "$MINIMA" ] && exit 0
	kill "$(cat "$G/servidor.pid")"
	sleep 1
fi
echo "$MINIMA" > "$G/versao-minima"
nohup java stubs/ServidorApi.java "$G" "$MINIMA" > "$G/servidor.log" 2>&1 &
echo $! > "$G/servidor.pid"
for _ in $(seq 60); do
	grep -q "^Servidor substituto" "$G/servidor.log" && exit 0
	kill -0 "$(cat "$G/servidor.pid")" 2>/dev/null || break
	sleep 0.5
done
cat "$G/servidor.log" >&2
exit 1
