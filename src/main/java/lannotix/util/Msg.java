/*
 * Holds fixed Portuguese user-facing messages: an unexpected server error, re-authorizing the
 * computer after an update, no active certificates, an unauthorized computer, an outdated version
 * and a connection failure.
 */
package lannotix.util;

public class Msg {

	public static final String ERRO_INESPERADO      = "Houve um erro inesperado ao se comunicar com o servidor. Tente novamente ou entre em contato com o suporte.";
	/**
	 * Tells the user that this computer must be authorized again because of the new version.
	 */
	public static final String AUTORIZAR_NOVAMENTE  = "ATENÇÃO: Devido às melhorias realizadas nesta nova versão do CertID Desktop, será preciso autorizar novamente este computador.";
	public static final String ACRESCENTE_CERTIFICADOS = "Este computador não possui certificados ativos associados. Acrescente seus certificados no aplicativo.";
	public static final String COMPUTADOR_NAO_AUTORIZADO = "Computador ainda não autorizado. Conclua os passos no aplicativo antes de prosseguir.";
	/**
	 * Says the user must install the new version to continue.
	 */
	public static final String NEOID_DESATUALIZADO  = "Esta versão do CertID Desktop está desatualizada, para continuar será preciso instalar a nova versão.";
	public static final String FALHA_COMUNICACAO    = "Falha de comunicação. Verifique sua conexão com a internet e tente novamente.";
	
}
