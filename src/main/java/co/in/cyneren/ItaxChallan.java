/*
 * Launches a Swing window that hosts a JavaFX WebView, opens a tax payment web page and fills its
 * challan form from command-line values. main reads fifteen positional arguments into static
 * fields and decodes placeholder tokens in the address fields. It then checks a time-derived
 * access code and schedules initAndShowGUI on the Swing thread. initAndShowGUI in turn schedules
 * initFX on the JavaFX thread. Each time a page loads, the document listener reads the static
 * fields: on one page it calls a page script with the challan number, and on another it selects
 * the year and state and fills the PAN/TAN, address and contact inputs. Popups open in separate
 * windows that have a Print button.
 */
package co.in.cyneren;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;
import org.w3c.dom.html.HTMLSelectElement;

public class ItaxChallan {

	/**
	 * Each constant is the position of one value in the command-line array, and main reads args at
	 * that position, so reordering these changes which argument fills which field.
	 */
	private static final int ChallanNoindex=0;
	private static final int MajorHeadindex=1;
	private static final int MinorHeadindex=2;
	private static final int PANindex=3;
	private static final int AYNoindex=4;
	private static final int Add1index=5;
	private static final int Add2index=6;
	private static final int Add3index=7;
	private static final int Add4index=8;
	private static final int Cityindex=9;
	private static final int StateNoindex=10;
	private static final int Pinindex=11;
	private static final int Emailindex=12;
	private static final int Mobindex=13;
	private static final int TimeCodeindex=14;
	private static final int TOTAL_ARGS_COUNT=15; //To Check Total Number Of Parameters Sent
	/**
	 * Set once in main before the GUI is scheduled, then read from the JavaFX thread by the
	 * document listener on every page load.
	 */
	private static String ChallanNo;
	private static String MajorHead;
	private static String MinorHead;
	private static String StrPan;
	/**
	 * Zero-based option index applied to the AssessYear select; StateindexNo does the same for
	 * Add_State.
	 */
	private static int AYindexNo;
	private static String StrAdd1;
	private static String StrAdd2;
	private static String StrAdd3;
	private static String StrAdd4;
	private static String StrCity;
	private static int StateindexNo;
	private static String StrPin;
	private static String StrEmail;
	private static String StrMob;
	
    private static void initAndShowGUI() {
        // This method is invoked on Swing thread
        JFrame frame = new JFrame("MDA Tax E-Payment (ver1.2)");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // With a null layout the frame does not stretch the panel, so the BorderLayout.CENTER
        // constraint has no effect and the panel's size and position are set by hand below.
        frame.getContentPane().setLayout(null);
        final JFXPanel fxPanel = new JFXPanel(); //JAVA_FX But Draw On Swing Container
        frame.add(fxPanel, BorderLayout.CENTER);
        frame.setVisible(true);
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        int SrcWidth= (int) dim.getWidth();
        int SrcHeight= (int) dim.getHeight();
        // The panel is 30 pixels smaller than the screen in each direction, e.g. a 1920x1080
        // screen gives 1890x1050; the content pane's preferred size matches, so pack() fits the
        // frame around it.
        fxPanel.setSize(new Dimension(SrcWidth-30,SrcHeight-30));
		fxPanel.setLocation(new Point(0, 0));
		frame.getContentPane().setPreferredSize(new Dimension(SrcWidth-30, SrcHeight-30));
		frame.pack();
		frame.setResizable(true);
		// The scene must be built on the FX thread, and runLater passes the panel over after its
		// size is already set, so initFX can read it.
		Platform.runLater(new Runnable() {
            @Override
            public void run() {
                initFX(fxPanel);
            }

        });
		
    }
    
    /**
     * Builds the scene inside the Swing panel, loads the page and installs handlers that fill
     * forms, report load errors, show alerts, open popups and answer prompts.
     */
    private static void initFX(final JFXPanel fxPanel) {
        // This method is invoked on JavaFX thread
    	Group root = new Group();
        Scene scene = new Scene(root);
        fxPanel.setScene(scene);
        // The web view is as wide as the panel and 1600 pixels tall, while the scroll pane around
        // it is 50 pixels shorter than the panel, so the page scrolls inside it.
        int width = fxPanel.getWidth();
        int height = fxPanel.getHeight();
        final WebView webView=new WebView();
        webView.setPrefSize(width, 1600);
        ScrollPane webViewScroll = new ScrollPane();
        webViewScroll.setContent(webView);
        webViewScroll.setPrefSize(width, height-50);
        root.getChildren().add(webViewScroll);
        
        final WebEngine engine = webView.getEngine();
        engine.setJavaScriptEnabled(true);
        // The itax.url system property overrides the built-in page address; without the property
        // the default address is loaded.
        engine.load(System.getProperty("itax.url", "https://onlineservices.tin.egov-nsdl.com/etaxnew/tdsnontds.jsp"));
        System.setProperty("jsse.enableSNIExtension","false");
        // Fires on every change of the loaded document, so each page of the flow passes through
        // here once it is parsed.
        engine.documentProperty().addListener(new ChangeListener<Document>() {     
             @Override
             public void changed(
                     ObservableValue<? extends Document> ov,
                     Document oldDoc, Document doc) {
            	 if (doc==null || doc.getElementsByTagName("form").getLength()<=0) {
                     // nothing loaded
                     return;
                   }
            	   
                 HTMLFormElement form = (HTMLFormElement)doc.getElementsByTagName("form").item(0);
                 // item(1) is null when the page has only one form; frmAction1 then stays empty
                 // and the second branch is skipped.
                 HTMLFormElement form1 = (HTMLFormElement)doc.getElementsByTagName("form").item(1);
                 String frmAction = form.getAttribute("action"); 
                 String frmAction1 ="";
                 if (form1!=null)
                	 frmAction1 = form1.getAttribute("action"); 
      
                 // When the first form posts to PopServlet, the page's own sendRequest function is
                 // called with the challan number inserted as raw script text, e.g. argument 280
                 // yields sendRequest(280);.
                 if (frmAction.contains("PopServlet?rKey"))
                	 	engine.executeScript("sendRequest("+ChallanNo+");");                    
                 // When the second form posts to SubmitTdsn, its selects and inputs are filled
                 // from the static values.
                 if (frmAction1.contains("SubmitTdsn?rKey"))
                 {
                	 HTMLInputElement PanTan=null;
                	 NodeList nodes = form1.getElementsByTagName("select");
                	 HTMLInputElement Add1=null;
                	 HTMLInputElement Add2=null;
                	 HTMLInputElement Add3=null;
                	 HTMLInputElement Add4=null;
                	 HTMLInputElement City=null;
                	 HTMLInputElement Pin=null;
                	 HTMLInputElement Email=null;
                	 HTMLInputElement Mob=null;
                	 
                	 /*Select Assessment Year*/
                	 for(int i = 0; i < nodes.getLength(); i++) 
                	 {
                		 // Every select in the form is cast to HTMLSelectElement; only those named
                		 // AssessYear and Add_State get an index from the arguments.
                		 HTMLSelectElement e1 = (HTMLSelectElement) nodes.item(i);
                		 if (e1.getName().equals("AssessYear")) 
                			 e1.setSelectedIndex(AYindexNo);
                		 if (e1.getName().equals("Add_State"))
                			 e1.setSelectedIndex(StateindexNo);            		 
                	 }
                	 
                	 /*Find All Input Elements To Determine PAN and TAN No Object*/
                	 nodes = form1.getElementsByTagName("input");
                	 for(int i = 0; i < nodes.getLength(); i++) 
            		 {
            			String IName,Itype;
            			HTMLInputElement Info = (HTMLInputElement) nodes.item(i);
            			IName=Info.getName(); Itype=Info.getType();
            			// Inputs without a name, or of any type other than text or radio, are
            			// skipped.
            			if (IName==null || (!Itype.equals("text") && !Itype.equals("radio")) )
            				continue;
            			switch (IName){
        				// PAN and TAN share one variable, so if both appear, the one later in the
        				// form is filled.
        				case "PAN":PanTan=Info;break;
        				case "TAN":PanTan=Info;break;
        				/*Add_Line1,2,3,4,5*/
        				case "Add_Line1":Add1=Info;break;
        				case "Add_Line2":Add2=Info;break;
        				case "Add_Line3":Add3=Info;break;
        				case "Add_Line4":Add4=Info;break;
        				case "Add_Line5":City=Info;break;
        				case "Add_PIN":  Pin=Info;break;
        				case "Add_EMAIL":Email=Info;break;
        				case "Add_MOBILE":Mob=Info;break;
        				// Radio buttons for the heads are matched by value, and the one equal to
        				// the MajorHead or MinorHead argument gets a checked attribute.
        				case "MajorHead":
        					if (Info.getValue().equals(MajorHead)) Info.setAttribute("checked", "Checked");
        					break;
        				case "MinorHead":
        					if (Info.getValue().equals(MinorHead)) Info.setAttribute("checked", "Checked");
        					break;
        			}
            		}
                	 // Finding a PAN or TAN input is the only condition for all the fills below;
                	 // the address and contact inputs are set without their own checks.
                	 if (PanTan!=null)
                	 {
                		 PanTan.setValue(StrPan);
                		 Add1.setValue(StrAdd1);
                		 Add2.setValue(StrAdd2);
                		 Add3.setValue(StrAdd3);
                		 Add4.setValue(StrAdd4);
                		 City.setValue(StrCity);
                		 Pin.setValue(StrPin);
                		 Email.setValue(StrEmail);
                		 Mob.setValue(StrMob);
                	 }
                 }
             }
           });
         
         // Load failures are only printed to standard output, and the view stays as it is.
         engine.getLoadWorker().exceptionProperty().addListener(new ChangeListener<Throwable>() {
             @Override
             public void changed(ObservableValue<? extends Throwable> ov,
                    Throwable oldException, Throwable exception) {
                 System.out.println("Load Exception: " + exception);
             }
           });
         
         // Text from a page's JavaScript alert() is shown in a Swing message dialog with no parent
         // window.
         engine.setOnAlert(new EventHandler<WebEvent<String>>() {
                 @Override
              public void handle(WebEvent<String> event) {
                	 JOptionPane.showMessageDialog(null, event.getData(), "Message",
                	            JOptionPane.INFORMATION_MESSAGE);                	 
                 }
             });
        
         // Each popup request opens a new utility Stage with its own WebView, and returning that
         // view's engine makes the popup's content load there instead of in the main view.
         engine.setCreatePopupHandler(
                 new Callback<PopupFeatures, WebEngine>() {
                     @Override
                     public WebEngine call(PopupFeatures config) {
                     	Button printButton=new Button("Print");
                     	final WebView wv2=new WebView();
                     	wv2.setPrefSize(1200, 1200);
                     	HBox hbox=new HBox();
                     	hbox.getChildren().add(printButton);
                     	printButton.setOnAction(new EventHandler<ActionEvent>() {
                     		@Override
                     		public void handle(ActionEvent event) {
                     			// createPrinterJob returns null when no printer is available, and
                     			// the click then does nothing; otherwise the popup page is printed
                     			// and the job is ended.
                     			PrinterJob job = PrinterJob.createPrinterJob();
                     			if (job != null) {
                     				wv2.getEngine().print(job);
                     				job.endJob();
                     			}
                     		}
                     	});
                         final BorderPane parent=new BorderPane();
                         parent.setTop(hbox);
                         parent.setCenter(wv2);
                         Scene scene=new Scene(parent,1000, 1000);  
                         Stage newWindow = new Stage(StageStyle.UTILITY);
                         newWindow.setScene(scene);
                         // Show the new window.
                         newWindow.show();
                         return wv2.getEngine();
                     }
                 }
             ); 
              
         engine.setPromptHandler(new Callback<PromptData, String>() { 
        	 //Every prompt is answered with null
				@Override
				public String call(PromptData param) {
					return null;
				}                 
             });
    }
    
    /**
     * Parses and checks the arguments, then starts the GUI. Any failure, such as too few
     * arguments, a non-numeric year or state index, or a code mismatch, is caught and printed, and
     * no window is shown.
     */
    public static void main(String[] args) {
    	
    	try
    	{
    		// Arguments beyond the fifteenth are ignored.
    		if (args.length < TOTAL_ARGS_COUNT) throw new Exception("Invalid Number of arguments");
    		ChallanNo=args[ChallanNoindex];
        	MajorHead=args[MajorHeadindex];
        	MinorHead=args[MinorHeadindex];
        	StrPan=args[PANindex];
        	AYindexNo=Integer.parseInt(args[AYNoindex]);
        	StrAdd1=args[Add1index];
        	StrAdd2=args[Add2index];
        	StrAdd3=args[Add3index];
        	StrAdd4=args[Add4index];
        	StrCity=args[Cityindex];
        	StateindexNo=Integer.parseInt(args[StateNoindex]);
        	StrPin=args[Pinindex];
        	StrEmail=args[Emailindex];
        	StrMob=args[Mobindex];
        	String CCode=args[TimeCodeindex];
        	String Result="";
            
        	// The tokens let one argument carry spaces or be empty. MDASPACE becomes a space in
        	// the address and city, then MDABLANK is removed from those fields and from PIN, email
        	// and mobile. For example, 12MDASPACEMainMDASPACERd becomes 12 Main Rd, and MDABLANK
        	// alone becomes an empty value.
        	StrAdd1=StrAdd1.replace("MDASPACE", " ");
        	StrAdd2=StrAdd2.replace("MDASPACE", " ");
        	StrAdd3=StrAdd3.replace("MDASPACE", " ");
        	StrAdd4=StrAdd4.replace("MDASPACE", " ");
        	StrCity=StrCity.replace("MDASPACE", " ");
        	
        	StrAdd1=StrAdd1.replace("MDABLANK", "");
        	StrAdd2=StrAdd2.replace("MDABLANK", "");
        	StrAdd3=StrAdd3.replace("MDABLANK", "");
        	StrAdd4=StrAdd4.replace("MDABLANK", "");
        	StrCity=StrCity.replace("MDABLANK", "");
        	StrPin=StrPin.replace("MDABLANK", "");
        	StrEmail=StrEmail.replace("MDABLANK", "");
        	StrMob=StrMob.replace("MDABLANK", "");
        	
        	// The caller must pass a code derived from the current time
        	DateFormat dateFormat = new SimpleDateFormat("yyyyddHHMM");
            Date Cdate = new Date();
            // The current time is formatted with yyyyddHHMM, read as a number, multiplied by 33.79
            // and written with at most three decimals; the caller's code must equal that text, so
            // it matches only while the formatted time stays the same.
            double CurDate = (Double.parseDouble(dateFormat.format(Cdate))*33.79);
            DecimalFormat df2 = new DecimalFormat("#.###");
            String dx = df2.format(CurDate);
            
            // Only exact string equality starts the GUI; any other value throws, and the exception
            // is printed.
            if (!dx.equals(CCode)) throw new Exception("UnAuthorised Access!");
            
            // Swing components are created on the event dispatch thread; main returns right after
            // scheduling, and the frame's EXIT_ON_CLOSE ends the program when the window is
            // closed.
            SwingUtilities.invokeLater(new Runnable() {
            	@Override
                public void run() {
                    initAndShowGUI();
                }
            });
            System.out.print(Result);
           }
    	catch (Exception e)
    	{
    		System.out.println(e);
    	}
    }
         
}
