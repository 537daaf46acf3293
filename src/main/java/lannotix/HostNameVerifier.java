package lannotix;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HostnameVerifier chamado sempre que o nome do host for diferente do indicado no certificado
 * do servidor SSL.
 *
 */
public class HostNameVerifier implements HostnameVerifier {

    private Log log = LogFactory.getLog(HostNameVerifier.class);

    private String host;
    private PublicKey[] chaveACSSL;

    public HostNameVerifier() {

    }

    public HostNameVerifier(String host, PublicKey... chaveACSSL) {
        this.host = host;
        this.chaveACSSL = chaveACSSL;
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {

        String peerHost = sslSession.getPeerHost();

        // Verifica se o host é o correto ainda
        if(!host.equalsIgnoreCase(peerHost)) {
            log.fatal("Hostname incorreto: " + peerHost);
            return false;
        }

        for(int i = 0; i < chaveACSSL.length; i++) {
            try {
                // Verifica se o certificado do servidor SSL foi assinado com uma das chaves esperadas
                X509Certificate[] certs = sslSession.getPeerCertificateChain();
                certs[0].verify(chaveACSSL[i]);
                return true;
            }
            catch (SSLPeerUnverifiedException | CertificateException | NoSuchAlgorithmException | InvalidKeyException
                    | NoSuchProviderException | SignatureException e) {
                // tenta a próxima chave
            }
        }

        log.warn("Certificado do servidor não foi assinado com a chave correta.");

        return false;
    }

}
