// Substituto do servidor da API de certificados (lannotix-api) e do aplicativo SerproID do celular.
// Não é o servidor real: guarda em memória os computadores cadastrados e os certificados que o
// "celular" compartilhou com cada um, e responde a partir desse estado. Em drivers/ responde 400 a um
// x-app-version que não é versão e 406 a uma versão anterior à mínima.
// Uso (a partir da raiz do projeto, depois de stubs/iniciar.sh gerar a PKI de teste):
//   java stubs/ServidorApi.java stubs/gerado [versão mínima aceita em x-app-version]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

public class ServidorApi {

	private static final String RAIZ = "/lannotix-api/api/";

	/** identificador do computador -> ids dos certificados compartilhados (null: ainda não autorizado) */
	private static final Map<String, List<String>> maquinas = Collections.synchronizedMap(new HashMap<>());

	/** id -> JSON do certificado, como o aplicativo o compartilha */
	private static final Map<String, String> certificados = new LinkedHashMap<>();

	private static String versaoMinima = "0";

	public static void main(String[] args) throws Exception {
		String pasta = args[0];
		if (args.length > 1) {
			versaoMinima = args[1];
		}
		carregarCertificados(new File(pasta, "certificados"), new File("tools"));

		char[] senha = "serproid".toCharArray();
		KeyStore chaves = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(pasta, "servidor.p12"))) {
			chaves.load(in, senha);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(chaves, senha);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
		servidor.createContext(RAIZ, ServidorApi::tratar);
		servidor.setExecutor(Executors.newCachedThreadPool());
		servidor.start();
		System.out.println("Servidor substituto em https://127.0.0.1:443" + RAIZ + " - versão mínima " + versaoMinima
				+ " - certificados " + certificados.keySet());
	}

	/** Cada certificados/<id>.crt vira um certificado compartilhável, com a cadeia montada das ACs de tools/ */
	private static void carregarCertificados(File pastaUsuarios, File pastaAcs) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Map<X500Principal, X509Certificate> acs = new HashMap<>();
		for (File arq : pastaAcs.listFiles((d, nome) -> nome.endsWith(".crt"))) {
			X509Certificate ac = ler(cf, arq);
			acs.put(ac.getSubjectX500Principal(), ac);
		}
		File[] usuarios = pastaUsuarios.listFiles((d, nome) -> nome.endsWith(".crt"));
		Arrays.sort(usuarios);
		for (File arq : usuarios) {
			X509Certificate cert = ler(cf, arq);
			List<X509Certificate> cadeia = new ArrayList<>();
			for (X509Certificate c = cert; c != null && !cadeia.contains(c); c = acs.get(c.getIssuerX500Principal())) {
				cadeia.add(c);
			}
			String p7b = "-----BEGIN PKCS7-----\n"
					+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(cf.generateCertPath(cadeia).getEncoded("PKCS7"))
					+ "\n-----END PKCS7-----\n";
			Matcher cn = Pattern.compile("CN=([^,]+)").matcher(cert.getSubjectX500Principal().getName());
			cn.find();
			String id = arq.getName().replace(".crt", "");
			certificados.put(id, "{\"id\":" + json(id) + ",\"nome\":" + json(cn.group(1))
					+ ",\"certificadoB64\":" + json(Files.readString(arq.toPath())) + ",\"certificadoP7b\":" + json(p7b) + "}");
		}
	}

	private static X509Certificate ler(CertificateFactory cf, File arq) throws Exception {
		try (FileInputStream in = new FileInputStream(arq)) {
			return (X509Certificate) cf.generateCertificate(in);
		}
	}

	private static void tratar(HttpExchange t) throws IOException {
		String rota = t.getRequestURI().getPath().substring(RAIZ.length());
		String metodo = t.getRequestMethod();
		String id = t.getRequestHeaders().getFirst("X-LANNOTIX-UUID");
		System.out.println(metodo + " " + rota + " " + id);

		String versao = t.getRequestHeaders().getFirst("x-app-version");
		if (rota.startsWith("drivers/") && (versao == null || !versao.matches("\\d+(\\.\\d+)*"))) {
			responder(t, 400, "");
		} else if (rota.startsWith("drivers/") && anterior(versao, versaoMinima)) {
			responder(t, 406, "");
		} else if (metodo.equals("POST") && rota.equals("drivers/maquina")) {
			String novo = UUID.randomUUID().toString();
			maquinas.put(novo, null);
			responder(t, 200, "{\"identificador\":\"" + novo + "\"}");
		} else if (metodo.equals("GET") && rota.equals("drivers/certificados")) {
			if (id == null || !maquinas.containsKey(id)) {
				responder(t, 401, "");
			} else if (maquinas.get(id) == null) {
				responder(t, 412, "");
			} else {
				responder(t, 200, listar(maquinas.get(id)));
			}
		} else if (metodo.equals("POST") && rota.equals("celular/autorizar")) {
			// O celular leu o QR Code (corpo) e escolheu os certificados (?certificados=id1,id2)
			Matcher qr = Pattern.compile("\"identificador\"\\s*:\\s*\"([^\"]+)\"")
					.matcher(new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String consulta = t.getRequestURI().getQuery();
			List<String> escolhidos = new ArrayList<>();
			for (String c : (consulta == null ? "" : consulta.replaceFirst("^certificados=", "")).split(",")) {
				if (!c.isEmpty()) {
					escolhidos.add(c);
				}
			}
			if (!qr.find() || !maquinas.containsKey(qr.group(1))) {
				responder(t, 404, "");
			} else if (!certificados.keySet().containsAll(escolhidos)) {
				responder(t, 400, "");
			} else {
				maquinas.put(qr.group(1), escolhidos);
				responder(t, 200, listar(escolhidos));
			}
		} else {
			responder(t, 404, "");
		}
	}

	private static String listar(List<String> ids) {
		List<String> itens = new ArrayList<>();
		for (String c : ids) {
			itens.add(certificados.get(c));
		}
		return "[" + String.join(",", itens) + "]";
	}

	/** true se a versão (ex.: 1.2.10) vem antes da mínima */
	private static boolean anterior(String versao, String minima) {
		String[] v = versao.split("\\.");
		String[] m = minima.split("\\.");
		for (int i = 0; i < Math.max(v.length, m.length); i++) {
			int a = i < v.length ? Integer.parseInt(v[i]) : 0;
			int b = i < m.length ? Integer.parseInt(m[i]) : 0;
			if (a != b) {
				return a < b;
			}
		}
		return false;
	}

	private static String json(String texto) {
		return "\"" + texto.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n") + "\"";
	}

	private static void responder(HttpExchange t, int codigo, String corpo) throws IOException {
		byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
		t.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		t.sendResponseHeaders(codigo, bytes.length == 0 ? -1 : bytes.length);
		t.getResponseBody().write(bytes);
		t.close();
	}
}
