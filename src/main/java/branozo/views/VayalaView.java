/*
 * Chat view that shows incoming messages as HTML in an embedded browser, sends typed text, colon
 * commands and dropped files through the shared server, and lists known peers. Typed text goes
 * through handleTextInput to the server. Received messages arrive through a listener registered in
 * connectListeners and are prepended to htmlContent, which is rendered after the loaded template
 * on the UI thread. A sorted list of peer descriptions is refreshed by the PeerListener callback,
 * and an optional tray icon with a status menu shows balloon notifications. connectListeners must
 * run before any send, since server and configuration stay null until it assigns them.
 */
package branozo.views;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.part.ViewPart;
import org.vayala.message.FileMessage;
import org.vayala.message.Message;
import org.vayala.message.MessageListener;
import org.vayala.message.MessageReceivedEvent;
import org.vayala.message.PeerInformation;
import org.vayala.message.PeerStatus;
import org.vayala.message.PictureMessage;
import org.vayala.message.StringMessage;
import org.vayala.message.commands.Command;
import org.vayala.message.commands.Ping;
import org.vayala.server.Configuration;
import org.vayala.server.PeerListener;
import org.vayala.server.Server;

import branozo.Activator;

public class VayalaView extends ViewPart implements PeerListener{

	/** for debugging */
	private static Logger LOG  = Logger.getLogger(VayalaView.class);
	
	private Text textinput;

	/**
	 * html text region
	 */
	private Browser browser = null;
	private List list;
	
	/**
	 * Start of the page, loaded once from the bundle's template.html. Each render appends
	 * htmlContent and closing body and html tags to it, so the template is expected to end inside
	 * an open body.
	 */
	private String htmlTemplate = "";
	/**
	 * Accumulated message markup, newest first. It is only read or written inside UI-thread
	 * runnables, and it is cleared once it grows past the configured maximum page length.
	 */
	private String htmlContent = "";
	
	/**
	 * Time-only format for message headers; it is only used from UI-thread runnables, so one
	 * shared instance suffices.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
	private Configuration configuration;
	private Server server;

	
	
	/**
	 * Tray icon, its image and the current balloon. startTrayIcon replaces them, and they are
	 * disposed when the tray is turned off.
	 */
	private TrayItem item;
	private Image trayIconImage;
	private ToolTip toolTip;

	/**The constructor. */
	public VayalaView() {
		init();
	}

	/**
	 * Reads the whole template in 512-char chunks until read reports end of stream (-1). Any
	 * failure, including a missing bundle entry, becomes a preformatted error block with the stack
	 * trace, so the browser shows the problem instead of the view failing to construct.
	 */
	private void init() {
		try {

			URL templateUrl = Platform.getBundle("branozo").getEntry("template.html");
			templateUrl = FileLocator.resolve(templateUrl);
			InputStreamReader in = new InputStreamReader(templateUrl.openStream());
			StringBuffer sb = new StringBuffer(1024);
			char [] buf = new char[512];

			int len;
			while((len = in.read(buf))>0) {
				sb.append(buf, 0, len);
			}
			in.close();
			htmlTemplate = sb.toString();
		}catch(Throwable t) {
			StringWriter writer = new StringWriter();
			t.printStackTrace(new PrintWriter(writer));
			htmlTemplate = "<pre>Error: " + t + "\n" + writer.getBuffer().toString() + "</pre>";
		}
	}
										  
										  
	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
	
		// The input row stretches only horizontally; the later layout data let the browser and the
		// list take the remaining height.
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;


		textinput = new Text(parent, SWT.BORDER);
		textinput.setLayoutData(gd);

		parent.setLayout(gridLayout);

	
		textinput.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e){
				// Enter sends the text. The field is cleared before handling, so the text is not
				// sent again if handling throws.
				if (e.keyCode == SWT.CR) {
					String s = textinput.getText();
					textinput.setText("");
					handleTextInput(s);
				}
			}
		});
	

		DropTarget target = new DropTarget(textinput, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK | DND.DROP_DEFAULT);
		target.setTransfer(new Transfer[] { TextTransfer.getInstance(), FileTransfer.getInstance() });

		target.addDropListener(new DropTargetAdapter() {
	    	public void dragEnter(DropTargetEvent event) {
	    		if (LOG.isDebugEnabled()) {
	    			LOG.debug("DropTargetEvent: " + event);
	          }
	          // Default drops become copies, so dragged files stay in place and only their
	          // contents are sent.
	          if (event.detail == DND.DROP_DEFAULT) {
	            event.detail = DND.DROP_COPY;
	          }
	          
		    }
		    public void dragOperationChanged(DropTargetEvent event) {
		    	if (event.detail == DND.DROP_DEFAULT) {
		    		event.detail = DND.DROP_COPY;
		    	}
		    }
		    public void drop(DropTargetEvent event) {
		        // Dropped text is inserted at the caret instead of being sent, so the user can
		        // edit it before pressing Enter.
		        if (event.data instanceof String) {
		        	textinput.insert((String) event.data);
		        	return;
		        }
		        // Otherwise the data is a FileTransfer path array. Each file is handled on its
		        // own, so one failing file shows its error in the page while the rest still go
		        // out.
		        String[] filenames = (String []) event.data;
		        for (int i = 0; i < filenames.length; i ++) {
		        	File file = new File(filenames[i]);
		        	if (LOG.isDebugEnabled()) {
		        		LOG.debug("Drag&Drop> " + file.getAbsolutePath());
		        	}
		        	try {
		        		String s = file.getName().toLowerCase();
		        		// The extension check ignores case: "Photo.JPG" becomes "photo.jpg" and is
		        		// sent as a picture, while "notes.txt" is sent as a plain file.
		        		if (s.endsWith(".gif") || s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png")) {
		        			PictureMessage m = new PictureMessage(file);
		        			m.setFrom(configuration.getPeerInformation().getNickname());
		        			server.send(m);
		        		}else {
		        			FileMessage m = new FileMessage(file);
		        			m.setFrom(configuration.getPeerInformation().getNickname());
		        			server.send(m);
		        		}
		        	}catch(Exception e) {
		        		LOG.error(e);
		        		appendText(e.toString());
		            }
		        }
		  }
		});

	
		
		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
	
		final Composite c = new Composite(parent, SWT.NONE);
		c.setLayoutData(gd);
		c.setLayout(new GridLayout(2,false));

		gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		gd.verticalAlignment = GridData.FILL;
		gd.widthHint = 400;
		gd.heightHint = 200;

		browser = new Browser(c, SWT.NONE);
		browser.setLayoutData(gd);

		
		gd = new GridData();
		gd.grabExcessVerticalSpace = true;
		gd.verticalAlignment = GridData.FILL;
		gd.widthHint = 100;
		gd.heightHint = 200;
		list = new List(c, SWT.NONE);
		list.setLayoutData(gd);
		
		
		
		
		// Assigns server and configuration, which the timer below, the drop handler and the key
		// handler all depend on.
		connectListeners();
		
		// Deferred by 500 ms so the help text, the first ping announcing this peer and the tray
		// icon start after the widgets exist. Any error is shown in the page instead of reaching
		// the event loop.
		Display.getDefault().timerExec(500, new Runnable() {
			public void run() {
				try {
					appendHelp();
					server.send(new Ping());
					startTrayIcon();
				}catch(Exception e) {
					LOG.error(e);
					appendText(e.toString());
				}
			}
		});
	}

	/**
	 * Called at startup and after every :set. When the tray is enabled and available, the previous
	 * item is disposed first, so repeated calls leave a single icon. When the tray is disabled,
	 * the balloon and the item are disposed.
	 */
	private void startTrayIcon() {
		if (browser!=null && configuration!= null && configuration.isUseTrayIcon()) {
			final Tray tray = browser.getDisplay().getSystemTray();
			if (tray != null) {
				if (item!= null && !item.isDisposed()) {
					item.dispose();
				}
				item = new TrayItem(tray, SWT.NONE);

				// Reset before loading, so that if loading fails the new item's dispose listener
				// does not free the image already disposed with the old item.
				trayIconImage = null;

				final Menu menu = new Menu (browser.getShell(), SWT.POP_UP);
				// Disposing the item also frees its popup menu and its image.
				item.addListener(SWT.Dispose, new Listener() {
					public void handleEvent(Event event) {
						menu.dispose();
						if (trayIconImage != null) {
							trayIconImage.dispose();
						}
					}
				});
				MenuItem menuItemActive = new MenuItem(menu, SWT.PUSH);
				menuItemActive.setText("active");
				menuItemActive.addListener (SWT.Selection, new Listener() {
                   public void handleEvent(Event e) {
                       	// Each status entry saves the choice and pings, so peers see the new
                       	// status at once; failures are only logged.
                       	configuration.getPeerInformation().setStatus(PeerStatus.active);
                		try {
	                		configuration.save();
							server.send(new Ping());
	                	}catch(Exception e1) {
	                		LOG.error(e1);
	                	}
                   }

                });
				MenuItem menuItemBusy = new MenuItem(menu, SWT.PUSH);
				menuItemBusy.setText("busy");
				menuItemBusy.addListener(SWT.Selection, new Listener() {
                   public void handleEvent(Event e) {
                	   configuration.getPeerInformation().setStatus(PeerStatus.busy);
                	   try {
	                		configuration.save();
							server.send(new Ping());
	                	}catch(Exception e1) {
	                		LOG.error(e1);
	                	}
                   }

                });
				
                // A right-click on the icon opens the status menu.
                item.addListener (SWT.MenuDetect, new Listener() {
                   public void handleEvent (Event event) {
                      menu.setVisible (true);
                   }
				});

				try {
					URL imageUrl = Platform.getBundle("branozo").getEntry("icons/sample.gif");
					InputStream stream = imageUrl.openStream();
					trayIconImage = new Image(Display.getCurrent(), stream);
					stream.close();
					item.setImage(trayIconImage);
					item.setVisible(true);
				}catch(Exception e) {
					LOG.error("Could not load tray icon image", e);	
				}
			}
			// Also reached when the system tray is unavailable; in that case nothing is created or
			// disposed.
			return;
		}
		LOG.info("Tray icon is disabled. Enable with :set tray=true");
		if (toolTip!=null && !toolTip.isDisposed()) {
			toolTip.dispose();
		}
		if (item != null && !item.isDisposed()) {
			item.dispose();
		}
	}
	
	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		textinput.setFocus();
	}

	/**
	 * Fetches the plugin-wide server and configuration. Message callbacks may arrive off the UI
	 * thread, but they only call the append methods, which post their work with asyncExec. Command
	 * messages are accepted but render nothing.
	 */
	private void  connectListeners(){
		server = Activator.getDefault().getServer();
		configuration = Activator.getDefault().getConfiguration();
		
		server.addMessageListener(new MessageListener(){
			public void messageReceived(MessageReceivedEvent event) {
				Message message = event.getMessage();
				if (message instanceof StringMessage) {
					appendMessage((StringMessage) message);
				}else if (message instanceof FileMessage) {
					appendMessage((FileMessage) message);
				}else if (message instanceof Command) {
					
				}
			}

			public void errorOccurred(Exception e) {
				LOG.error(e);
				appendText(e.toString());
			}
		});
		
		server.addPeerListener(this);

   }

	/**
	 * Lines starting with a colon are commands; any other text is sent as a message signed with
	 * the current nickname. Exceptions, such as an unknown host, are shown in the page.
	 */
	private void handleTextInput(String s) {
		try {
			if (s.startsWith(":")) {
				if (s.equals(":ping")) {
					server.send(new Ping());
				}else if (s.startsWith(":friend")) {
					String friend = s.substring(":friend".length()+1).trim();
					server.addFriend(InetAddress.getByName(friend));
				}else if (s.startsWith(":set")) {
					if (s.equals(":set")) {
						appendText("<b>Configuration</b><br/>" + configuration.toHtmlString());
					}else {
						try {
							// For ":set nickname=foo" the key is the text from index 5 up to '='
							// ("nickname") and the value is the text after it ("foo"). Without
							// '=', indexOf returns -1, substring throws and the help text is shown
							// instead.
							String key = s.substring(":set".length()+1, s.indexOf('=')).trim();
							String val = s.substring(s.indexOf('=')+1).trim();
							configuration.set(key, val);
							appendText("<b>Configuration actualized successfully</b>");
							server.send(new Ping()); // update  status of myself
							// Re-reads the tray setting, so ":set tray=false" removes the icon at
							// once.
							startTrayIcon();
						}catch(StringIndexOutOfBoundsException e2) {
							appendHelp();
						}
					}
				}else if (s.equals(":masstest")) {
					// Background thread that sends the same signed text every 50 to 99 ms (50 plus
					// nextInt(50)) and logs a running count. The loop ends only when a Throwable,
					// such as an interrupt during sleep, is caught.
					new Thread() {
						public void run() {
							Message m = new StringMessage("Das Publikum beklatscht ein Feuerwerk, aber keinen Sonnenaufgang!");
							m.setFrom(configuration.getPeerInformation().getNickname());
							Random rnd = new Random();
							try {
								int i = 0;
								while(true) {
									sleep(50+rnd.nextInt(50));
									server.send(m);
									LOG.info("Sending message #" + i++);
								}
							}catch(Throwable e) {
								LOG.error(e);
							}
						}
					}.start();
				}else {
					// Unknown commands show the help text.
					appendHelp();
				}
			}else {
				Message m = new StringMessage(s);
				m.setFrom(configuration.getPeerInformation().getNickname());
				server.send(m);
			}
		}catch(Exception e) {
			LOG.error(e);
			appendText(e.toString());
		}
		
	}

	private void appendHelp() {
		appendText("<b>Help:</b><br/>:ping - send ping to all<br/>:set nickname=foo - changes nickname<br/>:set tray=true,false - enables/disables tray icon notifications<br/>:set - display curren configuration<br/>:set status=busy,active - changes your status<br/>");
	}

	/**
	 * Posts to the UI thread and renders nothing once the browser is disposed. The sender name is
	 * escaped, while the body is taken as HTML from getMessageAsHtml.
	 */
	private void appendMessage(final StringMessage m) {
		if (browser!=null && !browser.isDisposed()) {
			browser.getDisplay().asyncExec(new Runnable() {
				public void run() {
					// Once the page exceeds the configured limit, earlier history is dropped and
					// only the new message remains.
					if (htmlContent.length()>configuration.getMaxPageLength()) {
						htmlContent="";
					}
					StringBuffer sb = new StringBuffer();
					sb.append("<div id=\"message\">");
					sb.append("<div id=\"from\">" + escapeHtml(m.getFrom()) + " : " + df.format(m.getDate()) + "</div>");
					sb.append("<div id=\"text\">").append(m.getMessageAsHtml()).append("</div>");
					sb.append("</div>\n"); 
					// Prepending puts the newest message at the top, and the whole page is
					// rendered again for each message.
					htmlContent= sb.toString() + htmlContent;
					
					browser.setText(htmlTemplate + htmlContent + "</body></html>");
					sendTraySignal(m.getFrom() + ": " + m.getMessage());
				}
			});
		}
	}
	
	/**
	 * Writes the received bytes to the temp directory first, then links to the saved copy.
	 * Pictures are shown inline and other files as a link opening a new window. If the write
	 * fails, the error is logged and shown in the page, and no entry or tray signal follows.
	 */
	private void appendMessage(final FileMessage m) {
		if (browser!=null && !browser.isDisposed()) {
			browser.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (htmlContent.length()>configuration.getMaxPageLength()) {
						htmlContent="";
					}
					try {
						// keep only the name part so a received file can't be written outside the temp dir
						File f = new File(configuration.getTempDir(), new File(m.getFilename()).getName());
						
						FileOutputStream out = new FileOutputStream(f);
						try {
							out.write(m.getData());
						}finally {
							out.close();
						}
						
						StringBuffer sb = new StringBuffer();
						sb.append("<div id=\"message\">");
						sb.append("<div id=\"from\">" + escapeHtml(m.getFrom()) + " : " + df.format(m.getDate()) + "</div>");
						sb.append("<div id=\"text\">");
						String fn = escapeHtml(m.getFilename());
						String path = escapeHtml(f.getAbsolutePath());
						if (m instanceof PictureMessage) {
							sb.append("<img src=\"" + path + "\"></img><p>" + fn + "</p>");
						}else {
							sb.append("<a href=\"" + path + "\" target=\"_blank\"><p>" + fn + "</p></a>");
						}
						sb.append("</div>");
						sb.append("</div>\n"); 
						htmlContent= sb.toString() + htmlContent;
						browser.setText(htmlTemplate + htmlContent + "</body></html>");
						sendTraySignal(m.getFrom() + " sent new file '" + f.getName() + "'");
					}catch(IOException e) {
						LOG.error(e);
						appendText(e.toString());
					}
				}
			});
		}
	}

	/**
	 * Replaces the five HTML-significant characters with entities, and String.valueOf turns null
	 * into "null". Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Uses the same render path as messages but without sender or time. s is inserted as HTML, and
	 * the help and configuration output rely on that.
	 */
	private void appendText(final String s) {
		if (browser!=null && !browser.isDisposed()) {
			browser.getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (htmlContent.length()>configuration.getMaxPageLength()) {
						htmlContent="";
					}
					StringBuffer sb = new StringBuffer();
					sb.append("<div id=\"message\">");
					sb.append("<div id=\"text\">").append(s).append("</div>");
					sb.append("</div>\n"); 
					htmlContent= sb.toString() + htmlContent;
					browser.setText(htmlTemplate + htmlContent + "</body></html>");
				}
			});
		}
	}

	/**
	 * Acts only when tray notifications are enabled and an icon exists. On the UI thread the
	 * previous balloon is disposed first, and while the status is busy no new balloon is shown.
	 */
	private void sendTraySignal(final String message) {
		if (configuration!= null && configuration.isUseTrayIcon()) {
			if (item != null) {
            	Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
						if (item!= null && !item.isDisposed()) {
							if (toolTip != null) {
								toolTip.dispose();
							}
							if (configuration.getPeerInformation().getStatus()== PeerStatus.busy) {
								// no notifications while busy
								return;
							}
                      	  	toolTip = new ToolTip(browser.getShell(), SWT.BALLOON | SWT.ICON_INFORMATION);
							toolTip.setMessage(message);
							item.setToolTip(toolTip);
							toolTip.setVisible(true);
							
							// Hides the balloon after 3 seconds; the timer disposes whichever
							// balloon the field holds when it fires.
							Display.getDefault().timerExec(3000, new Runnable() {
								public void run() {
									if (toolTip != null && !toolTip.isDisposed()) {
										toolTip.dispose();
									}
								}
							});
						}
                    }
					 
            	});
			}
		}
	}


	

	/** 
	 * peer status has changed or new peer has entered the network
	 */
	public void peerListChanged(ArrayList<PeerInformation> peerList) {
		// Builds the sorted entries on the calling thread, so only setItems runs on the UI thread.
		// The disposed check covers callbacks that arrive after the view has closed.
		final String[] items = new String[peerList.size()];
		for (int i=0; i<peerList.size(); i++) {
			items[i] = peerList.get(i).getBuddyInfo();
		}
		Arrays.sort(items);
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (!list.isDisposed()) {
					list.setItems(items);
				}
			}
		});
	}
}
