/*
 * JavaFX entry point that loads the "neoid.properties" resource, configures a fixed-size primary
 * stage and moves between four screens by replacing the whole scene with one loaded from an FXML
 * file. start stores this object in a static field, so getInstance returns null until start has
 * passed the properties load. Static fields hold the certificate JSON list and its observable view
 * list, shared by the screens through static getters and setters.
 * getCertificadosSelecionadosJSONArray reads the view list, so setCertificadosView must have been
 * called before it.
 */
package lannotix;

import java.io.InputStream;
import java.util.Properties;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;

import lannotix.util.so.SO;

public class Main extends Application {

    private Log log = LogFactory.getLog(Main.class);

    public static String VERSAO;

    private static Properties prop = null;

    private static Main instance;
    private Stage stage;

    private final double MINIMUM_WINDOW_WIDTH = 800.0;
    private final double MINIMUM_WINDOW_HEIGHT = 600.0;

    private static JSONArray certificados = null;
    private static ObservableList<ControllerConfirmacao.CertificadoView> certificadosView;
    public Servicos.ResultadoInstalacao resultadoInstalacao;

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        new LogConfig();
        // The command-line arguments are not forwarded; launch receives null.
        Application.launch(Main.class, (String[]) null);
    }

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void start(Stage primaryStage) {

        try {
            prop = new Properties();
            // The resource is resolved relative to this class's package; if it is missing, load
            // fails and the catch below only logs, so the window is never shown.
            prop.load(getClass().getResourceAsStream("neoid.properties"));

            // Set early because the system proxy setting takes effect only if it is in place
            // before the default proxy selector is first used.
            System.setProperty("java.net.useSystemProxies", "true");

            VERSAO = prop.getProperty("versao");
            SO so = SO.getAtual();

            log.info(String.format("SerproID %s - Ambiente: %s - SO: %s", VERSAO, so.getAmbiente(),
                    so.getId()));

            // Assigned only after the properties and OS lookup succeed, so a failure there leaves
            // getInstance returning null.
            Main.instance = this;
            this.stage = primaryStage;
            this.stage.setTitle("SerproID Desktop - versão " + VERSAO);
            this.stage.getIcons().add(new Image(getClass().getResourceAsStream("img/icon.png")));
            this.stage.setMinWidth(MINIMUM_WINDOW_WIDTH);
            this.stage.setMinHeight(MINIMUM_WINDOW_HEIGHT);
            // Not resizable, so the window keeps the 800x600 size that every scene built in
            // substituirConteudo is given.
            this.stage.setResizable(false);

            exibirInicio();
            primaryStage.show();

        }
        catch(Exception ex) {
            log.fatal("Erro ao iniciar aplicação", ex);
        }
    }

    /**
     * Abre janela "início"
     */
    public void exibirInicio() {
        try {
            substituirConteudo("inicio.fxml");
        }
        catch (Exception ex) {
            log.fatal("Erro ao exibir tela de início.", ex);
        }
    }

    /**
     * Abre janela "associar dispositivo"
     */
    public void exibirAssociar() {
        try {
            substituirConteudo("associar.fxml");
        }
        catch (Exception ex) {
            log.fatal("Erro ao exibir tela de associação de dispositivo.", ex);
        }
    }

    /**
     * Abre janela "confirmação"
     */
    public void exibirConfirmacao() {
        try {
            substituirConteudo("confirmacao.fxml");
        }
        catch (Exception ex) {
            log.fatal("Erro ao exibir tela de confirmação de dispositivo.", ex);
        }
    }

    /**
     * Abre janela "conclusão"
     */
    public void exibirConclusao() {
        try {
            substituirConteudo("conclusao.fxml");
        }
        catch (Exception ex) {
            log.fatal("Erro ao exibir tela de conclusão.", ex);
        }
    }

    /**
     * Builds a new scene for each call, so the previous screen's controls and state are discarded;
     * the returned controller is ignored by every caller here.
     */
    private Initializable substituirConteudo(String fxml) throws Exception {

        FXMLLoader loader = new FXMLLoader();
        InputStream in = Main.class.getResourceAsStream(fxml);
        loader.setBuilderFactory(new JavaFXBuilderFactory());
        // The location lets relative references inside the FXML resolve against the same package.
        loader.setLocation(Main.class.getResource(fxml));
        VBox page;

        try {
            // The FXML root must be a VBox, or the assignment fails with a class cast error.
            page = loader.load(in);
        } finally {
            in.close();
        }

        Scene scene = new Scene(page, MINIMUM_WINDOW_WIDTH, MINIMUM_WINDOW_HEIGHT);
        this.stage.setScene(scene);
        this.stage.sizeToScene();

        return loader.getController();
    }

    public Stage getStage() {
        return this.stage;
    }
    
    public static void setListaCertificados(JSONArray array) {
    	certificados = array;
    }
    
    public static JSONArray getListaCertificados() {
    	return certificados;
    }

    public static ObservableList<ControllerConfirmacao.CertificadoView> getCertificadosView() {
        return certificadosView;
    }

    /**
     * Returns a new array holding the selected certificates' values in view-list order; with none
     * selected it is empty.
     */
    public static JSONArray getCertificadosSelecionadosJSONArray() {
        JSONArray jsonArray = new JSONArray();

        for(ControllerConfirmacao.CertificadoView certificadoView: certificadosView) {
            if(certificadoView.getSelecionado()) {
                jsonArray.put(certificadoView.getCertificado().get());
            }
        }

        return jsonArray;
    }

    public static void setCertificadosView(ObservableList<ControllerConfirmacao.CertificadoView> certificadosView) {
        Main.certificadosView = certificadosView;
    }
}
