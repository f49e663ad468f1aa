/*
 * Builds the main window: a WebView loads the URL from the dashie.weburl system property with the
 * local admin session's cookie value appended as the jtbauth parameter. The window size comes from
 * the app_width and app_height settings, defaulting to 1000 by 700. Listeners that write the
 * scene's width and height back to those settings are attached each time the window is shown and
 * removed when it starts hiding.
 */
package itx.dashie.gui.browser;

import itx.dashie.conf.DashieConfig;
import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.WebSession;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import belnorix.util.AppLogger;

public class BrowserStage extends Stage {

	protected BorderPane root;
	protected WebView webView;

	public BrowserStage() {
		final DashieObjectContainer objectContainer = DashieObjectContainer.getInstance();
		root = new BorderPane();
		String url = System.getProperty("dashie.weburl");
		try {
			WebSession ws = objectContainer.getWebSessionService().getLocalAdminSession();
			url += "?jtbauth=" + ws.getCookieValue();
			AppLogger.log("Loading url: " + url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		webView = new WebView();
		
		
		webView.getEngine().load(url);

		root.setCenter(webView);

		Scene s = new Scene(root);

		setScene(s);

		try {
			DashieConfig appConfig = objectContainer.getAppConfig();
			Integer width = appConfig.getSettingInt("app_width", 1000);
			Integer height = appConfig.getSettingInt("app_height", 700);
			if (width != null)
				setWidth(width);
			if (height != null)
				setHeight(height);
			
		} catch (Exception e) {
		}

		

		centerOnScreen();
		setTitle("Dashie Reporting");
		
		
		ChangeListener<Number> clwidth = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				try {
					objectContainer.getAppConfig().setSetting("app_width", newValue.intValue());
				} catch (Exception e) {
				}
			}
		};

		ChangeListener<Number> clheight = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				try {
					objectContainer.getAppConfig().setSetting("app_height", newValue.intValue());
				} catch (Exception e) {
				}

			}
		};
		
		// Removing the listeners keeps resizes during close from being saved, and stops a later
		// show from adding a second pair.
		this.setOnHiding(event -> {
			s.widthProperty().removeListener(clwidth);
			s.heightProperty().removeListener(clheight);
		});
		
		this.setOnShown(event -> {
			Integer width = null;
			Integer height = null;
			
			try {
				DashieConfig appConfig = objectContainer.getAppConfig();
				width = appConfig.getSettingInt("app_width", 1000);
				height = appConfig.getSettingInt("app_height", 700);
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			// Stored values below 100, or missing ones, are raised to 100; for example a saved
			// width of 40 becomes 100.
			if (width == null || width < 100)
				width = 100;
			if (height == null || height < 100)
				height = 100;
			AppLogger.log("w/h: " + width + " / " + height);
			setWidth(width);
			setHeight(height);
			

			// Attached only after the restored size is applied, so applying it does not trigger a
			// write back.
			s.widthProperty().addListener(clwidth);
			s.heightProperty().addListener(clheight);

			centerOnScreen();
		});
		
		
	}

}
