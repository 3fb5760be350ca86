/*
 * Runs a TLS WebSocket server on the loopback address that takes JSON requests from local clients
 * and answers each one on the same connection. Each message's "type" decides the path: "java" or
 * "cpp" switches the backend used for later requests, and any other type goes, with that choice,
 * to ClientManager.processRequest, whose string result is sent back. main checks that the port is
 * free, registers a logging notifier, builds the TLS context from a bundled keystore, starts the
 * server and tray icon, then reads "exit" and "restart" commands from standard input.
 */
package selvero;

import Notification.InterceptionManager;
import Notification.Logger;
import Notification.Notifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JOptionPane;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Main extends WebSocketServer {
	
	/**
	 * Connections keyed by "unknown" plus the local port; filled in onOpen and read by verifyUser.
	 */
	Map users = new HashMap();
	WebSocket currentConnection;
	/**
	 * One value for the whole server, starting as "cpp", so a switch sent by any client applies to
	 * all later requests.
	 */
	String cryptoType = "cpp";
    static Object cryptoObj = null;
	
	public Main( int port ) throws UnknownHostException {
		// Binding to the loopback address means only clients on the same machine can connect.
		super( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ));
	}

	@Override
	public void onOpen( WebSocket conn, ClientHandshake handshake ) {
                System.out.println("Host address: "+conn.getRemoteSocketAddress().getAddress().getHostAddress());
		send( conn, "Opened new connection." );
		// An accepted connection's local port is the server's listening port, so every connection
		// gets the same key and replaces the previous entry in users.
		String user = "unknown"+Integer.toString(conn.getLocalSocketAddress().getPort());
		users.put(user, conn);
	}
	
	@Override
	public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
		if (conn.isOpen()) {
			send(conn, conn + " client closed this connection");
		}
		System.out.println(conn + " client closed this connection");
	}
	
	@Override
	public void onMessage( WebSocket conn, String message ) {		
		try {
			// Wrapping the raw text in brackets lets JSONValue.parse return an array whose first
			// element is the request object; a non-object, unparsable text or a missing "type"
			// raises an exception that the catch below reports to the client.
			Object obj = JSONValue.parse("[" +  message + "]");
			JSONArray array = (JSONArray) obj;
			JSONObject aToken = (JSONObject) array.get(0);
			String lType = (String) aToken.get("type");
			String retVal = "";
			if(!(lType.equals("java") || lType.equals("cpp"))) {
				// Set on the static field right before the call, so the request runs with this
				// server's current backend choice.
				ClientManager.cryptoType = cryptoType;
                retVal = ClientManager.processRequest(message);
			} else {
				cryptoType = lType;
				retVal = "OK";
			}
			send( conn, retVal );
			// Types ending in "decrypt" log a fixed note instead of the reply, keeping decrypted
			// text out of standard output.
			System.out.println(conn + ": " + (lType.endsWith("decrypt") ? "decrypted data sent" : retVal));
		} catch ( Exception e ) {
			// Some exceptions carry no message, so toString is the fallback that still gives the
			// client text to show.
			String error = e.getMessage() != null ? e.getMessage() : e.toString();
			System.out.println(error);
			send(conn, error);
		} 
	}
	
	@Override
	public void onStart() {
	}

	@Override
	public void onFragment( WebSocket conn, Framedata fragment ) {
		System.out.println( "received fragment: " + fragment );
	}
	
	// Security : SSL	
	private static boolean initSSLContext(Main server) {		
		boolean bRetVal = true;
		String STORETYPE = "JKS";
		String KEYSTORE = "keystore.ks";
		// The passwords come from the nxt.tls.storepassword and nxt.tls.keypassword system
		// properties; the key password falls back to the store password when its property is
		// unset.
		String STOREPASSWORD = System.getProperty("nxt.tls.storepassword", "123456");
		String KEYPASSWORD = System.getProperty("nxt.tls.keypassword", STOREPASSWORD);
		
		// These are JVM-wide settings, so they affect every later default TLS use in the process,
		// not just this server.
		Properties systemProps = System.getProperties();
		systemProps.put("javax.net.ssl.trustStore", KEYSTORE);
		systemProps.put("javax.net.ssl.trustStorePassword", STOREPASSWORD);
		System.setProperties(systemProps);
		
		try {
		    KeyStore ks = KeyStore.getInstance(STORETYPE);
                    // The keystore itself is read from the classpath under /resources, not from
                    // the relative file path set in the properties above.
                    InputStream resource = Main.class.getResourceAsStream("/resources/" + KEYSTORE);
		    ks.load(resource, STOREPASSWORD.toCharArray());             
		    resource.close();
                    // One keystore supplies both the server's key material and its trust anchors.
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		    kmf.init(ks, KEYPASSWORD.toCharArray());
		    TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		    tmf.init(ks);
                    SSLContext sslContext = SSLContext.getInstance("TLS");
		    sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		    // From here on the server accepts only TLS connections.
		    server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
			
		} catch (KeyStoreException ex) {
			bRetVal = false;
			System.out.println(ex.getMessage());
		} catch (IOException ex) {
			bRetVal = false;
			System.out.println(ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
	       bRetVal = false;
		   System.out.println(ex.getMessage());
		} catch (CertificateException ex) {			
			bRetVal = false;
			System.out.println(ex.getMessage());
		} catch (UnrecoverableKeyException ex) {
 			bRetVal = false;
			System.out.println(ex.getMessage());	
		} catch (KeyManagementException ex) {
			bRetVal = false;
			System.out.println(ex.getMessage());
		}
		return bRetVal;
	}	
	
	public static void main( String[] args ) throws InterruptedException , IOException {
		
		WebSocketImpl.DEBUG = false;
		int port = 8887;
                // A port already in use is taken as another running instance; a dialog is shown
                // and main returns without starting.
                if(!NxtUtils.isPortAvailable(port)) {
                    JOptionPane.showMessageDialog(null, "Nxtcrypto service is already running.");
                    return;
                }
                Notifier notifier = new Logger();
                InterceptionManager logManager = InterceptionManager.getInstance();
                logManager.addNotifier(notifier);
		Main s = new Main( port );
		System.out.println("Starting SSL Context initialization");
		if(!initSSLContext(s)) {
			return;
		}
		System.out.println("SSL Context initialized successfully...");
		s.start();
	    Notification.NXTTrayIcon.showTrayIcon();
        System.out.println( "Cryptogrpahy Server started on port: " + s.getPort() );
		
		// Console loop: "exit" stops the server and ends the JVM, "restart" replaces the server
		// with a fresh one on the same port, and end of input leaves the loop.
		BufferedReader sysin = new BufferedReader( new InputStreamReader( System.in ) );
		while ( true ) {
                    String in = sysin.readLine();
                    if (in == null) {
                        break;
                    }
                    if(in.equals("exit")) {
                        s.stop();
                        System.exit(0);
                    } else if( in.equals( "restart" ) ) {
                	s.stop();
                	// The old instance has been stopped, so a new Main with its own TLS factory is
                	// built before starting again.
                	s = new Main( port );
                	initSSLContext(s);
                	s.start();			
                    }
		}
	}

	@Override
	public void onError( WebSocket conn, Exception ex ) {
		ex.printStackTrace();
		if( conn != null ) {
			// some errors like port binding failed may not be assignable to a specific websocket
		    System.out.println(ex.getMessage());
		}
	}
		
	/**		
	 * closes the given connection if it shares its local address with an "unknown" user
	 */
	private boolean verifyUser(WebSocket c)
	{
	    // Returns false right after closing c on the first match; returns true when no entry
	    // matches, including when users is empty.
	    Iterator it = users.keySet().iterator();
	    while (it.hasNext()) {
            InetSocketAddress localSocketAddress = c.getLocalSocketAddress();
            int port = localSocketAddress.getPort();
            System.out.println("Connected port: " + Integer.toString(port));
			String key = (String) it.next();
        	WebSocket conn = (WebSocket) users.get(key);
        	if(conn.getLocalSocketAddress() == c.getLocalSocketAddress() && key.contains("unknown")) {
				System.out.println("Error: Unknown user, closing current connection.");
        		c.close();
				return false;	
        	}
	    }
		return true;	
	}
	
	public void sendToAll( String text ) {
		// Sends to every connection from connections(), holding that collection's lock for the
		// whole loop.
		Collection<WebSocket> con = connections();
		synchronized ( con ) {
			for( WebSocket c : con ) {
				c.send( text );
			}
		}
	}

	public void send(WebSocket conn, String text) {
		conn.send( text );
	}
}
