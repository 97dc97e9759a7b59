/*
 * Sends client messages over HTTPS authenticated by a smartcard, and falls back to a plain
 * HttpTransport when smartcard use fails. Building the nested SmartcardHttpTransport finds a
 * terminal with a card and registers a SunPKCS11 provider for the configured library. It then
 * loads the card keystore, asking for the PIN through the shared SmartcardWorkflowAction, and
 * builds an SSL context from that keystore and a trust store. A listener thread clears a volatile
 * flag when the card is removed, after which sending through that instance is refused. sendMessage
 * retries through chooseTransport, which under a static lock reuses or rebuilds the shared
 * smartcard transport, or returns the backup transport once userWantSmartcard is false.
 */
package sole.client.transport.smartcard;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.log4j.Logger;

import sole.client.ClientConfig;
import sole.client.ClientMessage;
import sole.client.SoleClientResponse;
import sole.client.Transport;
import sole.client.transport.AbstractHttpTransport;
import sole.client.transport.HttpTransport;
import sole.client.transport.TransportException;
import sole.client.transport.TransportPassThroughException;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public final class SmartcardTransport implements Transport {
	
	private final static Logger logger = Logger.getLogger(SmartcardTransport.class);
	
	/**
	 * Used for every send once userWantSmartcard is false; one is created per SmartcardTransport
	 * instance.
	 */
	private final Transport backupTransport;
	
	public SmartcardTransport() {
		this.backupTransport=new HttpTransport();
		
        // Failures in setting the look and feel are only logged, so construction never fails
        // because of the UI; catching Throwable also absorbs linkage errors from a missing class.
        try {
            JFrame.setDefaultLookAndFeelDecorated(true);
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
        } catch (Throwable t) {
        	logger.error("Errore durante l'impostazione del lookandfeel java7. Provo il path java 6", t);
        	try {
                JFrame.setDefaultLookAndFeelDecorated(true);
    			UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
            } catch (Throwable t1) {
            	logger.error("Errore durante l'impostazione del lookandfeel java6", t1);
            }
        }
	}
	
	
	/**
	 * Questo metodo converte una stringa (ricevuta in input)
	 * nell'equivalente percorso corto in ambiente DOS.
	 * 
	 * Ad esempio la stringa C:\Documents and Settings
	 * viene mappata in C:\DOCUME~1
	 */
	public static String getMSDOSName(String def) {
		// Default result is the canonical path, returned unchanged when the shell prints nothing.
		String subst=getAbsolutePath(def);
		try {
			// Richiedo il formato corto alla shell
			String cmd="cmd /c for %I in (\""+def.toUpperCase()+"\") do @echo %~fsI";
			Process p=Runtime.getRuntime().exec(cmd);
			// Waits for the command to exit before reading; the output is read with a single read
			// call into a 65536-byte buffer.
			p.waitFor();
			byte[] data=new byte[65536];
			int count= p.getInputStream().read(data);
			if(count>0) {
				// Removes CRLF pairs, so an echoed line such as "C:\PROGRA~1\X.DLL\r\n" becomes
				// "C:\PROGRA~1\X.DLL"; the input was upper-cased, so the result is too.
				subst=new String(data,0,count).replaceAll("\\r\\n","");
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return subst;
	}
	
	/**
	 * This method returns the canonical path of a file,
	 * with a trailing separator for directories
	 */
	public static String getAbsolutePath (String fileName) {
		File f = new File(fileName);
		String ret=f.getAbsolutePath();
		// For a missing file the path is rebuilt from its absolute form before canonicalisation.
		if(!f.exists()) f=new File(ret);
		try {
			ret=f.getCanonicalPath();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Only an existing directory gets the separator, e.g. "C:\temp" becomes "C:\temp\".
		if(f.isDirectory() && !ret.endsWith(File.separator))
			ret=ret+File.separator;
		return ret;
	}

    /**
     * One static instance handles every prompt and notice for all transports built here.
     */
    private static final SmartcardWorkflowAction smartcardWorkflowAction = new SwingSmarcardWorkflowAction(); 

    /**
     * Construction blocks, possibly through several dialogs, until the card keystore is loaded or
     * an exception ends it.
     */
    public final static class SmartcardHttpTransport extends AbstractHttpTransport {

        private static final String PROVIDER_NAME = "SmartcardProviderProgettoSOLE";
        
        /**
         * SunPKCS11 names its provider "SunPKCS11-" followed by the config name. This value is
         * therefore what removeProvider targets and what the new provider's name is checked
         * against.
         */
        private static final String INTERNAL_PROVIDER_NAME = "SunPKCS11-"+PROVIDER_NAME;
        
        /**
         * Signals a transient failure: the constructor loop catches it, waits 10 ms and starts the
         * attempt again.
         */
        private final static class DelayRequestException extends Exception {

			private static final long serialVersionUID = 1L;
			
			private DelayRequestException(final String message) {
				super(message);
			}
			
			private DelayRequestException(final Throwable cause) {
				super(cause);
			}
        }
				
        /**
         * Restituisce il primo terminale con una smartcard inserita,
         * chiedendo all'utente di inserirla finché non è presente.
         */
        private CardTerminal getTerminalWithSmartcard() {
        	
        	// Ends only by returning a terminal or by an exception. This includes the cancel
        	// exception from richiediInserimentoSmarcard, which propagates out of the constructor.
        	while(true) {
        		
	            List<CardTerminal> terminals = null;
	
	            // cerco i terminal collegati..
	            try {
	                terminals = TerminalFactory.getDefault().terminals().list();
	                logger.debug("Trovati " + terminals.size() +" terminali:  " + terminals);
	            } catch (CardException ce) {
	            	throw new ErroreSmartcardException("Impossibile ottenere la lista dei dispositivi smartcard", ce);
	            }
	            // Having no reader at all is an error at once, not a reason to prompt.
	            if(terminals.isEmpty()) {
	            	throw new NessunLettoreSmartcardException();
	            }
	            
	            // cerco il primo terminale con una carta inserita
	            for (CardTerminal ct : terminals) {
	            	try {
	            		// A CardException on any terminal aborts the scan instead of moving on to
	            		// the next terminal.
	            		if(!ct.isCardPresent()) {
	            			continue;
	            		}
	            		
	                    return ct;
	            	} catch(CardException ce) {
	            		throw new ErroreSmartcardException("Impossibile verificare la presenza della smartcard sul terminale "+ct, ce);
	            	}
	            }
	            
                // nessuna carta trovata: chiedo all'utente di inserirla
                smartcardWorkflowAction.richiediInserimentoSmarcard();
        	}
        }
        
        public SmartcardHttpTransport() {
            logger.debug("new SmartcardHttpTransport!");

            KeyStore smartcardKeystore=null;
            CardTerminal terminalUsed = null;

            // Checked before being incremented: checks at 1 to 99 pass, so 99 delayed retries run
            // and the 100th transient failure throws.
            int delaycount=1;

            // Each pass rescans terminals, so a card moved to another reader between attempts is
            // found again.
            do {
            	try {
	                terminalUsed = getTerminalWithSmartcard();
	
	                logger.debug("Rilevata smartcard presente in un terminale.");
	
	                // The file is checked first, so a missing library gives the user a notice and
	                // an ErroreSmartcardException. That exception is outside the inner try, so it
	                // is not retried.
	                String absDLL = ClientConfig.getInstance().getSmartcardProvider();
	                File fileDllProvider=new File(absDLL);
	                if(!fileDllProvider.exists()) {
	                	smartcardWorkflowAction.notificaFileMancante();
	                	logger.warn("DLL NON trovata: "+absDLL);
	                	throw new ErroreSmartcardException("DLL smartcard non trovata: "+absDLL);
	                }
	                logger.warn("DLL TROVATA: "+absDLL);
	
	                // Il PIN viene richiesto tramite CallbackHandler, senza memorizzarlo.
	                try {
	                    long startProv=System.currentTimeMillis();
	                    
	                    // Drops the provider from an earlier attempt or instance.
	                    // Security.addProvider does not replace an installed provider with the
	                    // same name, so without this the freshly configured one would not be
	                    // installed.
	                    Security.removeProvider(INTERNAL_PROVIDER_NAME);
	                    // The short form gives a path without spaces to put on the config's
	                    // library line.
	                    String dosName = getMSDOSName(fileDllProvider.toString());
	                    
	                    logger.debug("Converto il percorso in dos: "+fileDllProvider+"=>"+dosName);
	
	                    // slotListIndex=0 selects the first slot the library reports.
	                    final String sunPkcs11configFile ="name="+PROVIDER_NAME+"\n"
	                                                +"library="+dosName+"\n"
	                                                +"slotListIndex=0\n"
	                                                +"showInfo=true";
	
	                    Provider providerSmartcard = new SunPKCS11(new ByteArrayInputStream(sunPkcs11configFile.getBytes()));
	                    // Keeps the provider name equal to INTERNAL_PROVIDER_NAME so the next
	                    // attempt's removeProvider finds it.
	                    if(!INTERNAL_PROVIDER_NAME.equals(providerSmartcard.getName())) {
	                        throw new RuntimeException("Nome del provider errato");
	                    }
	
	                    Security.addProvider(providerSmartcard);
	
	                    logger.debug("Provider "+INTERNAL_PROVIDER_NAME+" creato ed aggiunto (ela="+(System.currentTimeMillis()-startProv)+"ms)");

	                    // No PIN is given here; the callback handler runs only when getKeyStore
	                    // logs in to the token.
	                    KeyStore.Builder builder = KeyStore.Builder.newInstance("pkcs11", providerSmartcard,
	                            new KeyStore.CallbackHandlerProtection(
	                                 new CallbackHandler() {
                                            public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                                                    // Exactly one callback is expected, and it is cast
                                                    // to PasswordCallback.
                                                    if(callbacks.length != 1) {
                                                            throw new ErroreSmartcardException("Trovati "+callbacks.length+" callback");
                                                    }
                                                    PasswordCallback pc = (PasswordCallback)callbacks[0];
                                                    // If the user cancels, getPin throws
                                                    // AnnullaRichiestaPinException. It reaches the catch
                                                    // below wrapped as the third cause under the
                                                    // KeyStoreException.
                                                    pc.setPassword(smartcardWorkflowAction.getPin().toCharArray());
                                            }
	                                 }
	                            )
	                    );
	                    
	                    logger.debug("Creato KeyStore.Builder");

	                    smartcardKeystore = builder.getKeyStore();
	                    
	                    logger.debug("Ottenuto KeyStore smartcard");
	                    
	                    // Se sono qui ho il keystore ed il provider della smartcard
	                } catch (KeyStoreException kse) {
	                	
	                	// il PIN e' sbagliato o bloccato?
	                	
	                	//KeyStoreException
	                	Throwable c = kse.getCause();
	                	// Walks the expected chain KeyStoreException, IOException, LoginException,
	                	// then a cancel or a PKCS11Exception whose message is the PKCS#11 error
	                	// name. Any other shape, such as a LoginException with another cause,
	                	// falls through to the generic error at the end.
	                	if(c instanceof IOException) {

	                		//IOException
	                		Throwable c2 = c.getCause();
		                	if(c2 instanceof LoginException) {

		                		//LoginException
		                		Throwable c3 = c2.getCause();
			                	if(c3 instanceof AnnullaRichiestaPinException) {
			                		throw (AnnullaRichiestaPinException)c3;
			                	}
			                	else if(c3 instanceof PKCS11Exception) {
			                		final String errorCode = c3.getMessage();
			                		// continue in a do-while jumps to the condition;
			                		// smartcardKeystore is still null, so the loop rescans and
			                		// asks for the PIN again. delaycount is not touched, so wrong
			                		// PINs are not capped by the 100-attempt limit.
			                		if("CKR_PIN_INCORRECT".equals(errorCode)) {
			                			logger.warn("PIN Errato!");
				                    	smartcardWorkflowAction.notificaPinErrato();
			                			// richiedo di nuovo il PIN
			                    		continue;
			                		}
			                		else if("CKR_PIN_LOCKED".equals(errorCode)) {
			                			logger.warn("PIN BLOCCATO!");
				                    	smartcardWorkflowAction.notificaPinBloccato();
				                    	// A locked PIN is fatal: the user is notified and
				                    	// construction fails.
				                    	throw new ErrorePinBloccatoException();
			                		}
			                		else {
			                			// altri errori PKCS#11: ritento dopo un'attesa
			                			throw new DelayRequestException(kse);
			                		}
			                	}
		                	}
	                	}
	                	else if(c instanceof KeyStoreException) {
	                                // A KeyStoreException nested directly under the first one is
	                                // treated as transient and retried.
	                                throw new DelayRequestException(kse);
	                	}
	                	
	                	throw new ErroreSmartcardException("Errore imprevisto sul KeyStore", kse);
	                } catch(ProviderException pe) {
	                	// CKR_TOKEN_NOT_RECOGNIZED is fatal; every other provider error is taken
	                	// as a removed card and retried after a delay.
	                	if(pe.getCause() instanceof PKCS11Exception) {
	                		final String errorCode = pe.getCause().getMessage();
	                		if("CKR_TOKEN_NOT_RECOGNIZED".equals(errorCode)) {
	                			throw new ErroreSmartcardException("Dispositivo non riconosciuto", pe);
	                		}
	                	}
	
	                    logger.warn("Tolta smartcard ?", pe);
	                    throw new DelayRequestException(pe);
	
	                } catch(NullPointerException npe) {
	                    // A NullPointerException during provider or keystore setup is treated the
	                    // same way as a removed card.
	                    logger.warn("Tolta smartcard ?", npe);
	                    throw new DelayRequestException(npe);
	                }
            	}
            	catch(DelayRequestException delayRequestException) {

            		// al massimo 100 tentativi prima di rinunciare
            		if(delaycount >= 100) {
            			// When giving up, the last transient cause is attached to the error.
            			throw new ErroreSmartcardException("Errore imprevisto, superato il numero massimo di delay", delayRequestException.getCause());
            		}
            		
            		smartcardKeystore=null;
                	delaycount++;
            		
            		logger.warn("["+delaycount+"] Errore mascherabile con delay: "+delayRequestException.getCause()+". Aspetto 10mssec...");
            		// Fixed 10 ms pause; an interruption is ignored and the retry still runs.
            		try { Thread.sleep(10); } catch (InterruptedException e1) {}
            	}

			} while(smartcardKeystore==null);
            // FINE DO-WHILE

            
            /* Thread che invalida il trasporto alla rimozione della carta */
            new SmartcardThreadListener(terminalUsed).start();
            
            
            SSLConnectionSocketFactory sslCSF;
            try {
            	// The key material comes from the card keystore with no separate key password.
            	// Trust material comes from the configured trust store file and password, and the
            	// default verifier checks the server host name.
            	final SSLContext sslContext = new SSLContextBuilder()
            	                            .loadKeyMaterial(smartcardKeystore, null)
            	                            .loadTrustMaterial(new File(ClientConfig.getInstance().getTrustStore()), ClientConfig.getInstance().getTrustStorePassword().toCharArray())
            	                            .build();
            	
            	sslCSF = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
    		} catch (KeyManagementException | UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
    			throw new RuntimeException("Errore durante la creazione del contesto SSL per smarcard", e);
    		}
    		
            // Hands the socket factory to the inherited initHttpClientMap.
            initHttpClientMap(sslCSF);
        // FINE COSTRUTTO
        }


        /**
         * Written by the listener thread and read by sending threads, hence volatile; once false
         * it is never set true again, so a new instance is needed.
         */
        private volatile boolean valid=true;
        
        /**
         * Started once the keystore is loaded and watches the terminal that held the card.
         */
        public final class SmartcardThreadListener extends Thread {

            private final CardTerminal ct;

            private SmartcardThreadListener(final CardTerminal ct) {
            	this.ct=ct;
            }

            public void run() {
            	try {
            		// A timeout of 0 blocks with no limit until the card is removed.
            		ct.waitForCardAbsent(0);
            		valid=false;
                } catch (Throwable t) {
                	// Any failure while waiting also invalidates the transport.
                	valid=false;
                	logger.warn("Errore nel thread SmartcardThreadListener:"+t);
                	return;
                } finally {
                	// The finally block logs the removal message on both paths, including after an
                	// error.
                	logger.warn("Invalido smartcardTransport: carta rimossa");
                }
            }
        }
        
        @Override
        protected String rawSendServiceRequest(final ClientMessage message, final String clientId, final String version) throws TransportPassThroughException, TransportException {
        	
        	// A refused send is reported as recoverable, so sendMessage drops the cached transport
        	// and builds a new one.
        	if(!valid) {
        		throw new RecoverableSmartcardTransportException("Trasporto invalidato da rimozione smartcard.");
        	}
        	
        	try {
        		return super.rawSendServiceRequest(message, clientId, version);
            } catch (TransportException transportException) {
            	
            	// Walks the whole cause chain and the first match wins. Key, provider and PKCS#11
            	// errors are recoverable; an SSL handshake failure is unrecoverable; otherwise the
            	// original exception is rethrown.
            	Throwable cause=transportException;
            	while(cause!=null) {
            	
            		if(cause instanceof InvalidKeyException
            			|| cause instanceof ProviderException
            			|| cause instanceof PKCS11Exception
            		) {
                    	throw new RecoverableSmartcardTransportException(cause);
            		}
            		else if(cause instanceof SSLHandshakeException) {
                    	throw new UnrecoverableSmartcardTransportException(cause);
            		}
            		
            		cause=cause.getCause();
            	}

            	throw transportException;
            }
        }
    }

    /**
     * Cleared by init or send failures in chooseTransport and sendMessage; while it is false,
     * chooseTransport returns backupTransport.
     */
    private static volatile boolean userWantSmartcard=true;

    // Trasporto smartcard condiviso, riusato finché valido
    private static SmartcardHttpTransport smartcardTransport;
    
	/**
	 * Static, so all instances share it: only one thread at a time can decide or build the
	 * transport, including its dialogs.
	 */
	private final static Lock lock=new ReentrantLock();    
    
    /**
     * Returns the cached smartcard transport or builds one. If construction throws anything, it
     * disables smartcard use and returns the backup transport.
     */
    private Transport chooseTransport() {
		lock.lock();
		try {
	    	logger.debug("userWantSmartcard="+userWantSmartcard);
	    	
	        if(userWantSmartcard) {
	        	if(smartcardTransport!=null) {
	        		logger.debug("riuso smartcardTransport");
	        		return smartcardTransport;
	        	}
	        	
	        	logger.debug("smartcardTransport=null...");

	        	try {
					// Construction can wait on user dialogs while the lock is held, so other
					// senders block until it finishes.
					smartcardTransport=new SmartcardHttpTransport();
					return smartcardTransport;
				} catch(SmartcardInitException smartcardInitException) {
					// Escape to HttpTransport
					userWantSmartcard=false;
					logger.error("Impossibile gestire la smartcard: utilizzo il certificato examplecorp", smartcardInitException);
				} catch(Throwable t) {
					// Escape to HttpTransport
					userWantSmartcard=false;
    				logger.error("ERRORE INATTESO DURANTE L'INIZIALIZZAZIONE SMARTCARD!", t);
    			}
	        }
	        
			return backupTransport;
		} finally {
			lock.unlock();
		}
    }
    
	@Override
	public SoleClientResponse sendMessage(ClientMessage message, String clientId, String version, boolean extractACK) {
		logger.debug("SmartcardTransport.sendMessage");
		
        // Each failure either clears the cached smartcard transport or disables smartcard use, and
        // the loop tries again. Only a successful return leaves it.
        do {
			try {
				return chooseTransport().sendMessage(message, clientId, version, extractACK);
			} catch (RecoverableSmartcardTransportException recoverableSmartcardTransportException) {
				logger.warn("Errore durante il trasporto con smartcard, RECOVERABLE=TRUE", recoverableSmartcardTransportException);
				// Clearing the cache makes the next chooseTransport build a new smartcard
				// transport, with new card and PIN prompts.
				smartcardTransport=null;
                continue;
            } catch (UnrecoverableSmartcardTransportException unrecoverableSmartcardTransportException) {
            	logger.warn("Errore durante il trasporto con smartcard, RECOVERABLE=FALSE (manca la CA sul server?)", unrecoverableSmartcardTransportException); 
            	
            	// Escape to HttpTransport
            	smartcardTransport=null;
            	// With smartcard use disabled, the next pass goes through backupTransport.
            	userWantSmartcard=false;
            } catch (Throwable t) {
            	logger.error("ERRORE INATTESO DURANTE IL TRASPORTO CON SMARTCARD!", t);
            	
            	// Escape to HttpTransport
            	smartcardTransport=null;
            	userWantSmartcard=false;
            }
        } while(true);
	}

}
