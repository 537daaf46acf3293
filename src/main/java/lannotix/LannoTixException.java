package lannotix;

/**
 * Erro de negócio da comunicação com o servidor, identificado pelo código na mensagem
 * (MAQ-NAO-AUT, VERSAO_APP_INCOMPATIVEL, ERR-NAO-TRAT).
 */
public class LannoTixException extends Exception {

	public LannoTixException(String codigo) {
		super(codigo);
	}
}
