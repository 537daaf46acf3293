/*
 * Separate entry point that only shows a Swing dialog telling the user that the installed Java
 * runtime is unsuitable, then returns.
 */
package lannotix;

import javax.swing.JOptionPane;

public class Dependencias {
    public static void main(String[] args) {

        String msg = "Você está usando Java OpenJDK, porém o SerproID Desktop precisa que esteja instalado o Java Oracle.\n" +
                "Você pode obter a instalação do Java Oracle neste site: https://java.com/\n" +
                "Após a instalação do Java Oracle, reinicie o SerproID Desktop.";

        // Passing java7 as the first argument replaces the default runtime-vendor text with the
        // version-upgrade message; no argument or any other argument keeps the default.
        if(args.length > 0 && args[0].equals("java7")) {
            msg = "O SerproID Desktop precisa da versão 7 do Java Oracle, realize a atualização do Java e reinicie o SerproID Desktop.";
        }

        JOptionPane.showMessageDialog(null, msg);
    }
}
