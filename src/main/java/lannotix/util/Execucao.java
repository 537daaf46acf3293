/*
 * Pairs a string result with an int result in public mutable fields.
 */
package lannotix.util;

public class Execucao {
	
	public String resultadoString;
	public int 	  resultadoInt;
	
	public Execucao(String resultadoString, int resultadoInt) {
		super();
		this.resultadoString = resultadoString;
		this.resultadoInt = resultadoInt;
	}
	
}
