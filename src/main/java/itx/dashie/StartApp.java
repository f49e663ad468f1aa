/*
 * Starts the application from the command line. main either prints help, runs dataloaders in
 * console mode after a license check, or starts an embedded Jetty server that sends every path to
 * one RouterController servlet. In desktop mode it then opens a browser window, unless -no-gui was
 * given and a console is present. The object container singleton is created first by initApp and
 * reached through getInstance afterwards. The server is kept in a field so the window's hide
 * callback can stop it.
 */
package itx.dashie;

import itx.dashie.conf.DashieConfig;
import itx.dashie.container.DashieObjectContainer;
import itx.dashie.controller.RouterController;
import itx.dashie.db.model.Dataloader;
import itx.dashie.db.model.DataloaderDto;
import itx.dashie.db.service.DataloaderService;
import itx.dashie.gui.browser.BrowserApplication;
import itx.dashie.task.dataloader.DataloaderTaskFactory;

import jakarta.servlet.MultipartConfigElement;

import java.net.InetSocketAddress;
import java.util.List;

import javafx.stage.WindowEvent;

import javax.swing.JOptionPane;

import belnorix.exception.ContainerException;
import belnorix.jobs.TaskBase;
import belnorix.license.LicenseHandler;
import belnorix.util.AppLogger;
import belnorix.util.ArgumentParser;
import belnorix.util.NumberUtil;
import belnorix.util.ProcUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StartApp {
  protected Server server;
  protected DashieObjectContainer oc;

  public static void initApp() {
    DashieObjectContainer.getInstance();
  }

  public void startServer() throws Exception {
    oc = DashieObjectContainer.getInstance();
    DashieConfig appConfig = oc.getAppConfig();
    
    Integer serverPort = appConfig.getServerPort();
    // isLocalOnly restricts connections to this machine; otherwise the server listens on all
    // interfaces.
    String bindAddress = appConfig.isLocalOnly() ? "localhost" : "0.0.0.0";
    // The published URL always uses localhost, even when bound to all interfaces; it is logged in
    // -no-gui mode.
    System.setProperty("dashie.weburl", "http://localhost:" + serverPort + "/");
    AppLogger.log("Server binding @ " + bindAddress + ":" + serverPort);
    
    server = new Server(new InetSocketAddress(bindAddress, serverPort));

    ServletHandler handler = new ServletHandler();
    ServletHolder sh = handler.addServletWithMapping(RouterController.class, "/*");
    // This multipart configuration with the container's temp dir is what lets WebRequest call
    // getParts on multipart posts.
    sh.getRegistration().setMultipartConfig(
        new MultipartConfigElement(oc.getTempDir()));
    ServletContextHandler sch = new ServletContextHandler();
    sch.setHandler(handler);
    server.setHandler(sch);
    server.start();
  }

  public void startBrowser() {
    // stop the server when the browser window is hidden
    BrowserApplication.onhidden = (WindowEvent evt) -> {
      try {
        server.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
    };

    BrowserApplication app = new BrowserApplication();
    app.start();
  }

  public static void printHelp() {
    System.out.println("Dashie command line arguments");
    System.out.println("\t-h | -help \t\t\t\tthis help text");
    System.out
        .println("\t-start-dataloader=<ids>\tRun dataloaders. Ids comma separated, NO spaces. No id's specified, executes all active dataloaders");
    System.out.println("\t-no-gui\t\t\t\t\tConsole only");
    System.out.println("");
    System.out.println("Questions? Contact us at info @ company.example");
  }

  /*
   * executes the dataloaders given by the start-dataloader argument, or all active dataloaders if none are given
   */
  public static void executeCronDataloader(ArgumentParser ap) throws Exception {
    DataloaderService ds = DashieObjectContainer.getInstance().getDataloaderService();
    List<Integer> dataloaderIds = NumberUtil.csl2int(ap.getArgument("start-dataloader"));
    // The argument is a comma-separated list, e.g. -start-dataloader=3,7 gives ids 3 and 7; when
    // it yields no ids, the ids of all active dataloaders are used instead.
    if (dataloaderIds.size() == 0) {
      // no ids specified, fill with active dataloader id's
      List<DataloaderDto> loaders = ds.readDataloaders();
      for (DataloaderDto dld : loaders) {
        if (dld.active) {
          dataloaderIds.add(dld.dataloaderId);
        }
      }
    }
    if (dataloaderIds.size() == 0) {
      System.out.println("No dataloader id's found");
      return;
    }
    // Ids run one after another; one that fails to load is reported and skipped, and the counter
    // shows the position, e.g. (2/3).
    for (int x = 0; x < dataloaderIds.size(); x++) {
      Integer dataloaderId = dataloaderIds.get(x);
      Dataloader dl = null;
      try {
        dl = ds.readDataloader(dataloaderId);
      } catch (Exception ex) {
        System.err.println("Error loading dataloader " + dataloaderId + ", " + dataloaderId + ", skipping..");
      }
      if (dl != null) {
        System.out.println("Starting dataloader: " + dl.getDataloaderId() + ", " + dl.getDescription() + "(" + (x + 1) + "/" + dataloaderIds.size() + ")");
        TaskBase t = DataloaderTaskFactory.createDataloaderTask(dl);
        t.execute();
      }
    }
  }

  public static void checkLicense() throws ContainerException {
    DashieObjectContainer objectContainer = DashieObjectContainer.getInstance();
    DashieConfig appConfig = objectContainer.getAppConfig();
    LicenseHandler lh = new LicenseHandler();
    if (!lh.allowUsage(appConfig)) {
      System.err.println("License expired. See www.company.example for more information");
      // The exit status is 0 even though usage is refused.
      System.exit(0);
    }
  }

  public static void main(String[] args) {
    // first check for -h or -help
    ArgumentParser ap = new ArgumentParser(args);
    // Help is handled before the container is created, so it prints even if container setup would
    // fail.
    if (ap.hasArgument("h") || ap.hasArgument("help")) {
      printHelp();
      System.exit(0);
    }
    try {
      initApp();
      if (ap.hasArgument("start-dataloader")) {
        // console command
        checkLicense();
        executeCronDataloader(ap);
        System.exit(0);
      }
      StartApp app = new StartApp();
      app.startServer();
      DashieObjectContainer oc = DashieObjectContainer.getInstance();
      // Set after the server starts; WebRequest.isEmbeddedRequest reads this property.
      System.setProperty("desktopMode", oc.getAppConfig().isDesktopMode() ? "true" : "false");
      if (oc.getAppConfig().isDesktopMode()) {
        if (ProcUtil.hasConsole() && ap.hasArgument("no-gui")) {
          AppLogger.log("Dashie url: " + System.getProperty("dashie.weburl"));
        } else {
          app.startBrowser();
        }
      }
    } catch (Throwable e) {
      // something went wrong @ the core level
      Throwable ex = e;
      // Walks to the innermost cause so the dialog shows the root error message rather than a
      // wrapper's.
      while (ex.getCause() != null) {
        ex = ex.getCause();
      }
      JOptionPane.showMessageDialog(null, "Error: " + ex.getMessage());
      ex.printStackTrace();
      System.exit(1);
    }
  }
}
