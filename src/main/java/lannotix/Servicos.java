/*
 * Runs one of four background jobs as a JavaFX Service, choosing the job from the servico field
 * when the task is created. Two jobs call the HTTPS API: one registers the machine with a POST and
 * one fetches the selected certificates as a JSON array. Both go through conectar, which adds the
 * identity headers, and lerResposta, which reads the body. A third job draws the machine's
 * identity as a QR code image, and the fourth installs root, intermediate and user certificates
 * through the platform object from SO.getAtual(). The constructor fixes the API base URL from the
 * environment code, and every request uses it.
 */
package lannotix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lannotix.util.so.SO;

public class Servicos extends Service<Object> {

	/**
	 * Read only in createTask, so it must be set with setServico before start() or restart(); a
	 * null value makes the switch in call() throw a NullPointerException and the task fails.
	 */
	private Servico servico;
	
	/**
	 * Null in a field means nothing reported a value for it. instalarCertificados sets only
	 * certificadoInstalado; the browser flags are left to so.configurarNeoID, which receives the
	 * object.
	 */
	public class ResultadoInstalacao {
		public Boolean certificadoInstalado = null;
		
		public Boolean firefoxConfigurado = null;
		public Boolean chromeConfigurado = null;
		public Boolean safariConfigurado = null;
		public Boolean ieConfigurado = null;
	}
	
	enum Servico {
		NOVA_MAQUINA, GERAR_QRCODE, LER_CERTIFICADOS, INSTALAR_CERTIFICADOS
	}

	/**
	 * For a code other than D, H, P or T, urlApi stays empty, so a request URL becomes e.g.
	 * "drivers/certificados" with no protocol and new URL throws MalformedURLException.
	 */
	private String ambiente = "";
	private String nomeServidor = "";
	private String urlApi = "";
	
	private Log log = LogFactory.getLog(Servicos.class);
	
	public Servicos() {
		ambiente = SO.getAtual().getAmbiente();
		if (ambiente.equals("D")) {
			nomeServidor = "dev.certapi.example";
			urlApi = "https://" + nomeServidor + ":443/lannotix-api/api/";
		} else if (ambiente.equals("H")) {
			nomeServidor = "hom.certapi.example";
			urlApi = "https://" + nomeServidor + ":443/lannotix-api/api/";
		} else if (ambiente.equals("P")) {
			nomeServidor = "certapi.example";
			urlApi = "https://" + nomeServidor + ":443/lannotix-api/api/";
		} else if (ambiente.equals("T")) {
			nomeServidor = "test.certapi.example";
			urlApi = "https://" + nomeServidor + ":443/lannotix-api/api/";
		}
	}	
	
	@Override
	protected Task<Object> createTask() {
		// Copied into a final local so the task keeps the job chosen at creation; a later
		// setServico affects only the next task.
		final Servico servico = getServico();
		return new Task<Object>() {
			@Override
			protected Object call() throws Exception {
				Object result = null;
				switch (servico) {
				case NOVA_MAQUINA:
					result = novaMaquina();
					break;
				case LER_CERTIFICADOS:
					result = lerCertificados();
					break;
				case GERAR_QRCODE:
					result = gerarQRCode();
					break;
				case INSTALAR_CERTIFICADOS:
					result = instalarCertificados();
					break;
				}
				return result;
			}
		};
	}

	/**
	 * Reduces PEM or PKCS7 text to bare Base64, e.g. "-----BEGIN CERTIFICATE-----\nMIIB\n-----END
	 * CERTIFICATE-----" becomes "MIIB".
	 */
	private String limparCertificado(String cert) {
		return cert.replace("-----BEGIN CERTIFICATE-----", "").replace("-----BEGIN PKCS7-----", "")
				.replaceAll("\\n", "").replace("-----END CERTIFICATE-----", "").replace("-----END PKCS7-----", "");
	}
	
	private ResultadoInstalacao instalarCertificados() {
		ResultadoInstalacao resultado = new ResultadoInstalacao();
		// Starts true and turns false only when the user certificate block throws; the root
		// installs above it never change it.
		resultado.certificadoInstalado = true;
		SO so = SO.getAtual();
		
		JSONArray listaCertificados = Main.getCertificadosSelecionadosJSONArray();
		
		// Instalar cert neoID
		log.info("Configurando CertID");
		so.configurarNeoID(resultado);
		
		// Instalar cert AC Raiz
		log.info("Instalando certificados de AC Raiz");
		// Roots are installed with position 0 from files under tools/, resolved against the
		// working directory.
		so.instalarCertAC(0, "Autoridade Certificadora Raiz Brasileira v1", new File("tools/ICP-Brasil.crt").getAbsolutePath());
		so.instalarCertAC(0, "Autoridade Certificadora Raiz Brasileira v2", new File("tools/ICP-Brasilv2.crt").getAbsolutePath());
		so.instalarCertAC(0, "Autoridade Certificadora Raiz Brasileira v5", new File("tools/ICP-Brasilv5.crt").getAbsolutePath());
		
		so.instalarCertAC(0, "Autoridade Certificadora SERPRO v4", new File("tools/acserprov4.crt").getAbsolutePath());
		so.instalarCertAC(0, "Autoridade Certificadora do SERPRO Final v5", new File("tools/acserproacfv5.crt").getAbsolutePath());

		try {
			log.info("Instalando certificados do usuário");
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Existing user certificates are removed first, so an empty selection still clears
			// them and installs none.
			so.removerCertsUsuario();
			for (int indice = 0; indice < listaCertificados.length(); indice++) {
				JSONObject dadosCert = listaCertificados.getJSONObject(indice);
				String certUsuario = limparCertificado(dadosCert.getString("certificadoB64"));
				so.instalarCertUsuario(dadosCert.getString("id"), certUsuario);

				String cadeiaCert = limparCertificado(dadosCert.getString("certificadoP7b"));
				InputStream stream = new ByteArrayInputStream(Base64.decodeBase64(cadeiaCert));
				// After sorting by notBefore, ascending, every certificate but the last is
				// installed as an intermediate with its position c. For a chain whose notBefore
				// years are 2010, 2015 and 2020, positions 0 and 1 are installed and the 2020 one
				// is skipped. A single-certificate chain installs nothing here.
				List<X509Certificate> certList = new ArrayList(cf.generateCertificates(stream));
				// Ordenar por data
				Collections.sort(certList, new Comparator<X509Certificate>() {
					@Override
			        public int compare(X509Certificate o1, X509Certificate o2) {
			            return o1.getNotBefore().compareTo(o2.getNotBefore());
			        }
				});
				// Instalar certificados intermediarios
				for (int c = 0; c < certList.size() - 1; c++) {
					X509Certificate cert = certList.get(c);
					String nomeACIntermediaria = cert.getSubjectX500Principal().getName();
					// instalarCertAC takes a file path, so each certificate is written in DER form
					// to a temporary file and the file is deleted after the install.
					File arqCert = File.createTempFile("neoid", "crt");
					String localArqCert = arqCert.getAbsolutePath();
					FileOutputStream fos = new FileOutputStream(arqCert);
					fos.write(cert.getEncoded());
					fos.close();
					so.instalarCertAC(c, nomeACIntermediaria, localArqCert);				
					arqCert.delete();
				}				
			}			
			log.info("Fim da instalação de certificados");
		}
		catch (CertificateException | JSONException | IOException e) {
			resultado.certificadoInstalado = false;
			log.error("Erro ao instalar certificados", e);			
		}
		
		return resultado;
	}
	
	private BufferedImage gerarQRCode() {
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		String textoQrCode = gerarTextoParaQRCode();
		int width = 300;
		int height = 300;
		BufferedImage bufferedImage = null;
		try {
			// The matrix is requested at 300 by 300 so that one module pixel maps to one image
			// pixel. get and fillRect both take x first, which keeps the orientation.
			BitMatrix byteMatrix = qrCodeWriter.encode(textoQrCode, BarcodeFormat.QR_CODE, width, height);
			bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

			Graphics2D graphics = bufferedImage.createGraphics();
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, 0, width, height);
			graphics.setColor(Color.BLACK);

			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					if (byteMatrix.get(i, j)) {
						graphics.fillRect(i, j, 1, 1);
					}
				}
			}
		} catch (WriterException e) {
			// On an encoding error the method returns null instead of an image.
			log.error(e);
		}
		return bufferedImage;
	}

	/**
	 * Builds a JSON string by concatenation. For ID "abc", host "host1" and user "user1" it gives
	 * {"identificador":"abc","nome":"host1-user1","hostname":"host1","username":"user1"}. An empty
	 * ID throws, which fails the task.
	 */
	private static String gerarTextoParaQRCode() {
		SO so = SO.getAtual();
		String uniqIDMaquina = so.getUniqIDMaquina();
		if ("".equals(uniqIDMaquina)) {
			throw new RuntimeException("Unique ID está vazio.");
		}
		return "{\"identificador\":\"" + uniqIDMaquina + "\",\"nome\":\"" + so.getHostName()
				+ "-" + so.getUserName() + "\",\"hostname\":\"" + so.getHostName()
				+ "\",\"username\":\"" + so.getUserName() + "\"}";
	}

	/* Fim da geração do QRCODE */

	/* Inicio da Comunicação com o NeoID */
	
	private JSONArray lerCertificados() throws IOException, JSONException, LannoTixException {
		URL url = new URL(urlApi + "drivers/certificados");
		HttpURLConnection conexao = conectar(url);
		int responseCode = conexao.getResponseCode();

		// 401, 404 and 412 mean the machine is not authorized, 406 means the app version is
		// rejected, and any other non-200 is logged as unhandled. Each branch disconnects before
		// throwing; on 200, lerResposta disconnects.
		if (responseCode == 401 || responseCode == 404 || responseCode == 412) {
			// Máquina não autorizada
			conexao.disconnect();
			throw new LannoTixException("MAQ-NAO-AUT");
		} else if (responseCode == 406) {
			conexao.disconnect();
			throw new LannoTixException("VERSAO_APP_INCOMPATIVEL");
		} else if (responseCode != 200) {
			conexao.disconnect();
			log.error("Erro ao ler certificados - response code: " + responseCode);
			throw new LannoTixException("ERR-NAO-TRAT");
		} else {			
			return new JSONArray(lerResposta(conexao));
		}
	}

	private JSONObject novaMaquina() throws IOException, JSONException, LannoTixException {
		URL url = new URL(urlApi + "drivers/maquina");
		HttpURLConnection conexao = conectar(url);
		// The method must be set before getResponseCode, which sends the request; no body is
		// written.
		conexao.setRequestMethod("POST");

		int responseCode = conexao.getResponseCode();
		// O corpo só pode ser lido pelo getInputStream em respostas de sucesso
		String resposta = "";
		if (responseCode == 200) {
			resposta = lerResposta(conexao);
		}
		if (responseCode == 406) {
			conexao.disconnect();
			throw new LannoTixException("VERSAO_APP_INCOMPATIVEL");
		} else if (responseCode != 200) {
			conexao.disconnect();
			// For a failed status resposta is still empty, so only the code shows in the log.
			log.error("Erro ao cadastrar nova máquina: " + responseCode + "\n" + resposta);
			throw new LannoTixException("ERR-NAO-TRAT");
		} else {
			return new JSONObject(resposta);
		}
	}
	
	private HttpURLConnection conectar(URL url) throws IOException {
		// The cast holds because every urlApi value is https. Headers must be set here, before
		// getResponseCode opens the connection. The UUID header is sent only when the machine ID
		// is non-empty.
		HttpsURLConnection conexao = (HttpsURLConnection) url.openConnection();
		String uniqIDMaquina = SO.getAtual().getUniqIDMaquina();
		if (!"".equals(uniqIDMaquina)) {
			conexao.setRequestProperty("X-LANNOTIX-UUID", uniqIDMaquina);
		}
		conexao.setRequestProperty("x-app-so", SO.getAtual().getId());
		conexao.setRequestProperty("x-app-version", Main.VERSAO);
		return conexao;
	}

	private String lerResposta(HttpURLConnection conexao) throws IOException {
		// readLine drops line breaks, so a multi-line body is joined into one line; this is
		// harmless for JSON. Bytes are decoded with the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(conexao.getInputStream()));
		StringBuffer sb = new StringBuffer();
		String linha;
		while ((linha = br.readLine()) != null) {
			sb.append(linha);
		}
		br.close();
		// Disconnects after reading, so callers must not reuse the connection.
		conexao.disconnect();
		return sb.toString();
	}
	
	/* Fim da Comunicação com o NeoID */
	
	public final void setServico(Servico servico) {
		// Takes effect only for tasks created after this call, on start() or restart().
		this.servico = servico;
	}

	public final Servico getServico() {
		return servico;
	}
}
