/*
 * Starts the EtaxSite stub in a separate JVM on a free loopback port before all tests and destroys
 * it after them. Each test calls open, which writes ItaxChallan's static fields by reflection,
 * shows the window on the Swing thread and takes the WebView's engine out of the JFXPanel. Tests
 * then drive the page with JavaScript run on the JavaFX thread through onFx. They poll with
 * waitFor, because page loads, dialogs and popups appear asynchronously. open must run before js,
 * and closeWindow disposes the frame that open found.
 */
package co.in.cyneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The window's jobs, begun behind the time-code check as main begins them after it, against stubs/EtaxSite.java. */
class ChallanWindowTest {

	/**
	 * ItaxChallan's static field names, matched by index with the values array in open; both hold
	 * 14 entries.
	 */
	static final String[] FIELDS = {"ChallanNo", "MajorHead", "MinorHead", "StrPan", "AYindexNo", "StrAdd1", "StrAdd2", "StrAdd3",
		"StrAdd4", "StrCity", "StateindexNo", "StrPin", "StrEmail", "StrMob"};
	/**
	 * The !! makes the result a boolean, so js gives "true" only once a second form exists and its
	 * PAN is non-empty, which means the challan form has loaded and been filled.
	 */
	static final String FILLED = "!!(document.forms[1] && document.forms[1].PAN.value)";
	static Process site;
	static String url;
	/**
	 * Set by open for each test and disposed by closeWindow.
	 */
	JFrame frame;
	WebEngine engine;

	@BeforeAll
	static void startSite() throws Exception {
		// Keeps the JavaFX runtime alive after a test's frame and popup close, so later tests can
		// still create a JFXPanel and queue work with runLater.
		Platform.setImplicitExit(false);
		int port = freePort();
		url = "http://localhost:" + port + "/etaxnew/tdsnontds.jsp";
		// Runs the stub in source-file mode with the same JDK as the tests; inheritIO sends its
		// output to the test log.
		site = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/EtaxSite.java", "" + port)
			.inheritIO().start();
		// Connection refused throws IOException and gives false, so this polls until the stub's
		// server accepts connections.
		waitFor(() -> {
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@AfterAll
	static void stopSite() {
		site.destroy();
	}

	@AfterEach
	void closeWindow() throws Exception {
		SwingUtilities.invokeAndWait(frame::dispose);
	}

	@Test
	void picksChallanAndFillsForm() throws Exception {
		open(url, "110001");
		waitFor(() -> js(FILLED).equals("true"));
		// Expected order is PAN, year index 1 (the first year after the --Select-- entry), state
		// index 9, Add_Line1 to Add_Line5, PIN, e-mail, mobile, major head and minor head; the
		// empty StrAdd2 shows as "||".
		assertEquals("ABCDE1234F|1|9|12 MG Road||Andheri|West|New Delhi|110001|a@b.in|9876543210|0021|300", js("var f = document.forms[1];"
			+ "[f.PAN.value, f.AssessYear.selectedIndex, f.Add_State.selectedIndex, f.Add_Line1.value, f.Add_Line2.value, f.Add_Line3.value,"
			+ " f.Add_Line4.value, f.Add_Line5.value, f.Add_PIN.value, f.Add_EMAIL.value, f.Add_MOBILE.value,"
			+ " f.querySelector('[name=MajorHead]:checked').value, f.querySelector('[name=MinorHead]:checked').value].join('|')"));
	}

	@Test
	void siteAlertBecomesMessageDialog() throws Exception {
		// An empty PIN passes every earlier check on the form, so submitting stops at the PIN
		// alert.
		open(url, "");
		waitFor(() -> js(FILLED).equals("true"));
		// Queued without waiting, so the test thread stays free to find and dismiss the dialog
		// while the click may still be running.
		Platform.runLater(() -> engine.executeScript("document.forms[1].querySelector('[type=submit]').click()"));
		// "Message" is JOptionPane's default title for a message dialog, and the option pane is
		// the dialog's first content component.
		JOptionPane message = waitFor(() -> Arrays.stream(Window.getWindows())
			.filter(w -> w.isShowing() && w instanceof JDialog && "Message".equals(((JDialog) w).getTitle()))
			.map(w -> (JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).findFirst().orElse(null));
		assertEquals("Please enter a valid 6 digit PIN", message.getMessage());
		// Setting a value on the option pane closes its dialog, so it does not stay open into the
		// next test.
		SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
	}

	@Test
	void loadFailureIsReported() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// A port from freePort has no listener once its socket closes, so this page load
			// fails.
			open("http://localhost:" + freePort() + "/etaxnew/tdsnontds.jsp", "110001");
			waitFor(() -> printed.toString().contains("Load Exception: "));
		} finally {
			// Restored in finally, so a timeout in waitFor cannot leave System.out redirected for
			// later tests.
			System.setOut(out);
		}
	}

	@Test
	void popupPrintButtonPrintsCounterfoil() throws Exception {
		open(url, "110001");
		waitFor(() -> js(FILLED).equals("true"));
		// Valid data passes the form's checks, so the form submits and the confirmation page with
		// its Print button loads.
		js("document.forms[1].querySelector('[type=submit]').click()");
		waitFor(() -> js("!!document.querySelector('button')").equals("true"));
		js("document.querySelector('button').click()");
		// The counterfoil opens in a JavaFX Stage; the first Stage found is taken to be that
		// popup.
		Stage popup = waitFor(() -> onFx(() -> (Stage) Stage.getWindows().stream().filter(w -> w instanceof Stage).findFirst().orElse(null)));
		BorderPane root = onFx(() -> (BorderPane) popup.getScene().getRoot());
		WebEngine counterfoil = ((WebView) root.getCenter()).getEngine();
		waitFor(() -> onFx(() -> counterfoil.getDocument() != null && counterfoil.getLocation().contains("Counterfoil")));
		File dir = new File(System.getProperty("user.home"), "PDF");
		// Truncated to whole seconds because file times may have one-second resolution; with 12345
		// ms, start becomes 12000, so a PDF stamped 12000 still counts.
		long start = System.currentTimeMillis() / 1000 * 1000;
		onFx(() -> {
			((Button) ((HBox) root.getTop()).getChildren().get(0)).fire();
			popup.close();
			return null;
		});
		waitFor(() -> {
			// listFiles gives null while the PDF folder does not exist, and that case keeps the
			// poll going.
			File[] printed = dir.listFiles(f -> f.getName().endsWith(".pdf") && f.lastModified() >= start);
			return printed != null && printed.length > 0;
		});
	}

	/** Sets what main sets from its arguments (a PAN of challan 280 with the given PIN) and shows the window. */
	void open(String page, String pin) throws Exception {
		// Tells the window which page to load; loadFailureIsReported points it at a dead port.
		System.setProperty("itax.url", page);
		Object[] values = {"280", "0021", "300", "ABCDE1234F", 1, "12 MG Road", "", "Andheri", "West", "New Delhi", 9, pin,
			"a@b.in", "9876543210"};
		for (int i = 0; i < FIELDS.length; i++) {
			Field f = ItaxChallan.class.getDeclaredField(FIELDS[i]);
			f.setAccessible(true);
			// A null receiver is used because the fields are static; the Integer values 1 and 9
			// are unboxed if a field is an int.
			f.set(null, values[i]);
		}
		Method show = ItaxChallan.class.getDeclaredMethod("initAndShowGUI");
		show.setAccessible(true);
		// invokeAndWait returns only after initAndShowGUI has run, so the frame can be looked up
		// straight away.
		SwingUtilities.invokeAndWait(() -> {
			try {
				show.invoke(null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
		// get() throws NoSuchElementException if no showing frame has this exact title.
		frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && "MDA Tax E-Payment (ver1.2)".equals(f.getTitle()))
			.findFirst().get();
		JFXPanel panel = (JFXPanel) frame.getContentPane().getComponent(0);
		// The scene graph is read on the FX thread: the root's first child is a ScrollPane whose
		// content is the WebView.
		engine = onFx(() -> ((WebView) ((ScrollPane) panel.getScene().getRoot().getChildrenUnmodifiable().get(0)).getContent()).getEngine());
	}

	String js(String script) throws Exception {
		// String.valueOf turns a JavaScript boolean into "true" or "false" and a null result into
		// "null".
		return onFx(() -> String.valueOf(engine.executeScript(script)));
	}

	static <T> T onFx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		// Blocks for up to 30 seconds; a busy FX thread gives TimeoutException, and an exception
		// thrown by the call arrives wrapped in ExecutionException.
		return task.get(30, TimeUnit.SECONDS);
	}

	/** Polls until the call gives something other than null or false, for 30 seconds at most. */
	static <T> T waitFor(Callable<T> call) throws Exception {
		// 150 tries at 200 ms apart make 30 seconds. Exceptions thrown by the call are not
		// retried. A string "false" counts as done, which is why callers compare with "true".
		for (int i = 0; i < 150; i++) {
			T value = call.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			Thread.sleep(200);
		}
		// fail throws, and its generic return type lets it stand as this method's result.
		return fail("timed out");
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is released when the socket closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
