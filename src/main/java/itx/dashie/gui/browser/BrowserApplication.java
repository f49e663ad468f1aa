/*
 * JavaFX entry point that shows a BrowserStage, attaches the optional static hide handler and
 * closes the AWT splash screen once the window is up.
 */
package itx.dashie.gui.browser;

import java.awt.SplashScreen;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class BrowserApplication extends Application {
	
	public Stage mainStage;
	
	@Override
	public void start(Stage stage) throws Exception {
		mainStage = new BrowserStage();
		if( onhidden != null ){
			mainStage.setOnHidden(onhidden);
		}
		mainStage.show();
		mainStage.centerOnScreen();
		
		if (SplashScreen.getSplashScreen() != null) {
			SplashScreen.getSplashScreen().close();
		}
	}

	/**
	 * Must be set before launch, because start reads it only once, when the stage is built.
	 */
	public static EventHandler<WindowEvent> onhidden = null;
	
	public void start() {
		launch();
	}
}
