/*
 * Sends client messages through a shared Transport and keeps those that were not delivered in a
 * store reached through MessageDAO, so they can be resent later. sendMessageA first drains the
 * stored backlog, then sends the new message and stores it when the send fails or the server
 * rejects it; sendMessageS sends once and never stores. Both reach the transport through
 * sendMessage, which holds a class-wide fair lock so that only one send runs at a time across all
 * instances. A second class-wide lock lets only one thread drain the backlog at a time. startSole
 * and stopSole start and stop the DAO, and checkTransport probes a separate test transport with a
 * fixed dummy message.
 */
package sole.client;

import it.cup2000.Utilities;
import it.cup2000.log.SafeLogger;
import it.cup2000.utils.StringUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import sole.client.dao.MessageDAO;

public class SendService implements ISendService {
  public static final String PARAM_CLIENT_ID = "clientId";
  public static final String PARAM_CLIENT_VERSION = "version";

  /**
   * Ack codes from the server are compared case-insensitively, and any non-blank code other than
   * AR or AE is treated as an acceptance in the branches below.
   */
  public static final String ACCEPT = "AA";
  public static final String ERROR = "AE";
  public static final String REJECT = "AR";

  private static final Logger log = Logger.getLogger(SendService.class.getName());

  /**
   * Fixed probe message used only by checkTransport, which sends it through the test transport
   * rather than the real one.
   */
  private final ClientMessage checkTransportClientMessage = new ClientMessage("CHECKTRANSPORT", "dummySender", "dummyMessage", "dummyDigest");

  /**
   * Taken with tryLock in sendMessagesFromBuffer, so a thread that finds a drain already running
   * skips it instead of waiting; being static, it spans all instances.
   */
  private static final Lock lockBuffer = new ReentrantLock();
  /**
   * Fair lock that serialises every transport call across all instances and is granted roughly in
   * arrival order; a buffer drain holds lockBuffer and takes this one for each message.
   */
  private static final Lock lockTransport = new ReentrantLock(true);

  private final String clientId;
  private final String version;

  /**
   * Batch size for each loadUnsent query while the backlog is drained.
   */
  private static final int LOADUNSENT_LIMIT = 10;
  private static final int DEMA_CONFIG = 3;

  /**
   * Both values are looked up by key and cast to String, so a missing key leaves the field null
   * and a non-String value throws ClassCastException; they are passed on every transport call.
   */
  public SendService(final Map<String, Object> additionalParameters) {
    log.warn("Versione Interna: " + SoleClientInternalVersion.get());
    clientId = (String) additionalParameters.get(PARAM_CLIENT_ID);
    version = (String) additionalParameters.get(PARAM_CLIENT_VERSION);
  }

  /**
   * @return il numero di messaggi inviati
   */
  protected int sendMessagesFromBuffer() {
    final long start = System.currentTimeMillis();
    int numeroInviati = 0;
    // If another thread holds the lock, the method returns 0 at once. The finally block releases
    // the lock on every exit from the try, including the early NO_LINE return and rethrown
    // exceptions.
    if (lockBuffer.tryLock()) {
      log.debug("sendMessagesFromBuffer inizio : tryLock=true");
      try {
        final MessageDAO dao = ClientFactory.getInstance().getMessageDao();
        // Paging cursor: it starts at -1, and after each batch it becomes the id of that batch's
        // last message for the next loadUnsent call. The loop ends when a batch comes back empty.
        long lastMaxId = -1;
        List<ClientMessage> messages;
        while ((messages = dao.loadUnsent(LOADUNSENT_LIMIT, lastMaxId)).size() > 0) {
          lastMaxId = messages.get(messages.size() - 1).getId();
          for (final ClientMessage message : messages) {
            // The send date is recorded before the attempt, so it is set even when the send then
            // fails.
            dao.updateSendDate(message.getId());
            final SoleClientResponse resp = sendMessage(message, true);
            if (resp.isSendOk()) {
              final String ackCode = resp.getAckCode();
              // A blank ack code leaves the message stored, so it is sent again on a later drain.
              if (!StringUtils.hasText(ackCode)) {
                //invio ricevuto ma ack non riconosciuto
                log.warn("sendMessagesFromBuffer sha1:" + message.getDigest() + " - KO - NOACK - " + message.getService() + " - "
                    + message.getSender() + " - Invio del messaggio riuscito ma risposta non ACK");
              } else {
                // Reject, error and accept all end with the message deleted; only the log line
                // differs.
                if (REJECT.equalsIgnoreCase(ackCode)) {
                  log.warn("sendMessagesFromBuffer sha1:" + message.getDigest() + " - KO - REJECT - " + message.getService() + " - "
                      + message.getSender() + " - Invio del messaggio fallito");
                } else if (ERROR.equalsIgnoreCase(ackCode)) {
                  log.warn("sendMessagesFromBuffer sha1:" + message.getDigest() + " - KO - ERROR - " + message.getService() + " - "
                      + message.getSender() + " - Messaggio errato");
                } else {
                  log.warn("sendMessagesFromBuffer sha1:" + message.getDigest() + " - OK - ACK - " + message.getService() + " - "
                      + message.getSender() + " - Invio del messaggio riuscito con risposta ACK");
                }
                //Ack - Reject - Error ricevuti
                //SQLError on delete
                try {
                  log.warn("sendMessagesFromBuffer sha1:" + message.getDigest() + " - Eliminazione messaggio dal buffer");
                  // A failed delete is only logged, so the message stays stored and may be sent
                  // again later while the loop carries on.
                  dao.delete(message.getId());
                } catch (final Exception ex1) {
                  log.error("sendMessagesFromBuffer del Record SQLError: " + ex1.getMessage(), ex1);
                }
              }
              if (resp.isStatusOk()) {
                //ho inviato ok
                log.warn("sendMessagesFromBuffer sha1:" + message.getDigest() + " - OK - OKSENDDIFF - "
                    + "Invio del messaggio bufferizzato riuscito");
              } else {
                //invio riuscito ma risposta non ACK
                log.warn("sendMessagesFromBuffer sha1:" + message.getDigest() + " - KO - NOACKDIFF - "
                    + "Tentativo di invio del messaggio bufferizzato riuscito ma risposta non ACK");
              }
              // Counts every send that reached the server, whatever its ack code and whether or
              // not it was deleted.
              numeroInviati++;
            } else {
              //invio non riuscito
              if (resp.getErrorNumber() == ResponseErrors.NO_LINE.getErrorNumber()) {
                // messaggio non inviato - fine elaborazione buffer
                log.warn("sendMessagesFromBuffer sha1:" + message.getDigest() + " - KO - KOSENDDIFF - "
                    + "Invio del messaggio bufferizzato non riuscito - NO_LINE: STOP elaborazione buffer");
                // NO_LINE ends the whole drain and leaves this message and all later ones stored;
                // any other failure just moves on to the next message.
                return numeroInviati;
              } else {
                // messaggio non inviato
                log.warn("sendMessagesFromBuffer sha1:" + message.getDigest() + " - KO - KOSENDDIFF - "
                    + "Invio del messaggio bufferizzato non riuscito");
              }
            }
          } //for
        } //while
      } catch (RuntimeException re) {
        // Only runtime exceptions that wrap an SQLException are absorbed; anything else propagates
        // after the lock is released.
        if (!(re.getCause() instanceof SQLException)) {
          throw re;
        }
        final SQLException se = (SQLException) re.getCause();
        log.warn("sendMessagesFromBuffer SQLException tentativo di reset del DB", se);
        {
          final MessageDAO dao = ClientFactory.getInstance().getMessageDao();
          // After a database error the archives are reset through a fresh DAO from the factory,
          // and the method returns the count reached so far.
          dao.resetArchives();
        }
      } finally {
        lockBuffer.unlock();
        final long end = System.currentTimeMillis();
        log.debug("sendMessagesFromBuffer fine : tryLock=true, ela=" + (end - start));
      }
    } else {
      final long end = System.currentTimeMillis();
      log.debug("sendMessagesFromBuffer : tryLock=false, ela=" + (end - start));
    }
    return numeroInviati;
  } //sendMessagesFromBuffer

  /**
   * Times and serialises one transport call. The transport is fetched before the lock is taken,
   * and the lock is held only for the send itself; extractAck is passed through unchanged.
   */
  private SoleClientResponse sendMessage(final ClientMessage clientMessage, final boolean extractAck) {
    final long start = System.currentTimeMillis();
    try {
      final Transport transport = ClientFactory.getInstance().getTransport();
      lockTransport.lock();
      try {
        return transport.sendMessage(clientMessage, clientId, version, extractAck);
      } finally {
        lockTransport.unlock();
      }
    } finally {
      final long end = System.currentTimeMillis();
      SafeLogger.debug(log, "sendMessage ela=" + (end - start));
    }
  }

  /**
   * The parameter order differs from the ClientMessage constructor, which takes service, sender,
   * body and digest. Exceptions from the insert propagate to the caller, which turns them into
   * NO_BUFFERED.
   */
  private ClientMessage insertMessageInBuffer(final String servizio, final String buf, final String mittente, final String digest) {
    final ClientMessage message;
    final MessageDAO dao = ClientFactory.getInstance().getMessageDao();
    message = new ClientMessage(servizio, mittente, buf, digest);
    dao.insert(message);
    return message;
  }

  /**
   * Invio del messaggio con inserimento nel buffer in caso di invio fallito o di rifiuto
   */
  @Override
  public SoleClientResponse sendMessageA(final String servizio, final String mittente, final String buffer) {
    final long start = System.currentTimeMillis();
    log.trace("sendMessageA init");
    // Stays empty until hashing succeeds, so the timing log in finally shows an empty digest if
    // buffer is null or hashing throws.
    String sha1Digest = "";
    try {
      // A null buffer gives an empty digest, and the message object is built before the parameters
      // are validated.
      sha1Digest = buffer == null ? "" : Utilities.getSHA1Hash(buffer);
      ClientMessage msg = new ClientMessage(servizio, mittente, buffer, sha1Digest);
      SafeLogger.warn(log, "sendMessageA sha1:" + sha1Digest + " - OK - OKINP - " + servizio + " - "
          + mittente + " - len=" + (buffer == null ? 0 : buffer.length()) + " - Ricevuta invocazione dal client");
      //************** invio subito gli eventuali messaggi nel buffer
      try {
        // The backlog is drained before validation and before the new send, so even a call with
        // bad parameters triggers a drain; any failure in the drain is logged and ignored.
        sendMessagesFromBuffer(); //lock nella sendMessagesFromBuffer
      } catch (final Throwable t) {
        SafeLogger.error(log, "sendMessageA errore nella sendMessagesFromBuffer: " + t.getMessage(), t);
      }

      // A blank or null service, sender or body returns NO_PARAM without sending or storing
      // anything.
      if (!StringUtils.hasText(servizio) || !StringUtils.hasText(mittente) || !StringUtils.hasText(buffer)) {
        SafeLogger.error(log, "sendMessageA parametri di ingresso errati " + "servizio:" + servizio + " mittente:"
            + mittente + " messaggio:" + buffer);
        return ResponseErrors.NO_PARAM.asSoleClientResponse("sendMessageA parametri di ingresso errati " + "servizio:"
            + servizio + " mittente:" + mittente + " messaggio:" + buffer);
      }
      final SoleClientResponse resp = sendMessage(msg, true);
      if (resp.isSendOk()) {
        final String ackCode = resp.getAckCode();
        if (!StringUtils.hasText(ackCode)) {
          //invio ricevuto ma ack non riconosciuto
          SafeLogger.warn(log, "sendMessageA sha1:" + sha1Digest + " - KO - NOACK - " + servizio + " - " + mittente
              + " - Invio del messaggio riuscito ma risposta non ACK");
          // The server was reached but sent a blank ack code: ERROR_RETURN is returned and the
          // message is not stored.
          return ResponseErrors.ERROR_RETURN.asSoleClientResponse("sendMessageA sha1:" + sha1Digest + " - KO - NOACK - " + servizio + " - " + mittente
              + " - Invio del messaggio riuscito ma risposta non ACK");
        } else if (REJECT.equalsIgnoreCase(ackCode)) {
          // A reject stores the message for later resend and sets the response to statusOk true
          // and sendOk false, then control falls through to the common return below; if storing
          // fails, NO_BUFFERED is returned instead.
          SafeLogger.warn(log, "sendMessageA sha1:" + sha1Digest + " - KO - REJECT - " + servizio + " - " + mittente + " - Invio del messaggio fallito "
              + "provo l'inserimento nel buffer");
          try {
            //************** inserimento nel buffer
            {
              log.debug("sendMessageA inserimento nel buffer sha1:" + sha1Digest);
              msg = insertMessageInBuffer(servizio, buffer, mittente, sha1Digest);
              resp.setStatusAndSend(true, false);
            }
          } catch (final Exception ex) {
            SafeLogger.error(log, "sendMessageA impossibile inserire nel buffer: " + ex.getMessage(), ex);
            return ResponseErrors.NO_BUFFERED.asSoleClientResponse(ex);
          }
        } else if (ERROR.equalsIgnoreCase(ackCode)) {
          // An AE code is returned to the caller as is, and the message is not stored.
          SafeLogger.warn(log, "sendMessageA sha1:" + sha1Digest + " - KO - ERROR - " + servizio + " - " + mittente + ". "
              + "Messaggio errato:" + resp.getXMLMessage());
          return resp;
        }
        SafeLogger.warn(log, "sendMessageA sha1:" + sha1Digest + " - OK - ACK - " + servizio + " - " + mittente + " - "
            + "Invio del messaggio riuscito con risposta ACK");
        return resp;
      } else {
        // The send did not reach the server, but the transport still reports statusOk, so nothing
        // is stored: ERROR_RETURN becomes a new NOHL7 response, and any other error number passes
        // through unchanged.
        if (resp.isStatusOk()) {
          if (resp.getErrorNumber() == ResponseErrors.ERROR_RETURN.getErrorNumber()) {
            SafeLogger.warn(log, "sendMessageA sha1:" + sha1Digest + " - KO - NOHL7 - " + servizio + " - " + mittente
                + " - Invio del messaggio riuscito ma risposta non HL7");
            return ResponseErrors.ERROR_RETURN.asSoleClientResponse("sendMessageA sha1:" + sha1Digest + " - KO - NOHL7 - " + servizio + " - " + mittente
                + " - Invio del messaggio riuscito ma risposta non HL7");
          } else {
            SafeLogger.warn(log, "sendMessageA sha1:" + sha1Digest + " - KO - ERR - " + servizio + " - " + mittente + " - Invio del messaggio non riuscito " + resp.getErrorNumber());
            return resp;
          }
        } else {
          // Only a send that failed with statusOk false is stored. For example, a response with
          // statusOk false and sendOk false comes back as statusOk true and sendOk false once the
          // insert succeeds, which is how a buffered message is reported.
          SafeLogger.warn(log, "sendMessageA sha1:" + sha1Digest + " - KO - NOSEND - " + servizio + " - " + mittente + " - Invio del messaggio fallito "
              + "provo l'inserimento nel buffer");
          try {
            //************** inserimento nel buffer
            {
              log.debug("sendMessageA inserimento nel buffer sha1:" + sha1Digest);
              msg = insertMessageInBuffer(servizio, buffer, mittente, sha1Digest);
              resp.setStatusAndSend(true, false);
              return resp;
            }
          } catch (final Throwable t) {
            //eventuale eccezione
            SafeLogger.error(log, "sendMessageA impossibile inserire nel buffer: " + t.getMessage(), t);
            return ResponseErrors.NO_BUFFERED.asSoleClientResponse(t);
          }
        }
      }
    } finally {
      final long end = System.currentTimeMillis();
      // Runs on every exit, including the early returns.
      SafeLogger.debug(log, "sendMessageA sha1:" + sha1Digest + " completed ela=" + (end - start) + " - service=" + servizio);
    }
  }

  /**
   * Invocazione senza passare per l'inserimento nel buffer
   */
  @Override
  public SoleClientResponse sendMessageS(final String servizio, final String mittente, final String buffer) {
    final long start = System.currentTimeMillis();
    log.trace("sendMessageS init");
    String sha1Digest = "";
    try {
      // Unlike sendMessageA, validation comes first, no backlog drain happens and nothing is ever
      // stored.
      if (!StringUtils.hasText(servizio) || !StringUtils.hasText(mittente) || !StringUtils.hasText(buffer)) {
        SafeLogger.error(log, "sendMessageS Manca almeno un parametro richiesto");
        return ResponseErrors.NO_PARAM.asSoleClientResponse("sendMessageS Manca almeno un parametro richiesto");
      } else {
        sha1Digest = Utilities.getSHA1Hash(buffer);
        ClientMessage msg = new ClientMessage(servizio, mittente, buffer, sha1Digest);
        SafeLogger.warn(log, "sendMessageS sha1:" + sha1Digest + " - OK - OKINP - " + servizio + " - " + mittente + " - "
            + "Ricevuta invocazione dal client");

        SafeLogger.debug(log, "sendMessageS  message length " + buffer.length());

        try {
          // extractAck is false here, and the response is returned unchanged whatever its flags;
          // only the log line depends on them.
          final SoleClientResponse resp = sendMessage(msg, false);
          log.trace("sendMessageS message processed");
          if (resp.isSendOk()) {
            if (resp.isStatusOk()) {
              //invio ricevuto
              log.warn("sendMessageS sha1:" + sha1Digest + " - OK - OKSENDIMM - " + servizio + " - " + mittente + " - "
                  + "Invio del messaggio riuscito");
            } else {
              //invio ricevuto ma ack non riconosciuto
              log.warn("sendMessageS sha1:" + sha1Digest + " - KO - NOACKSENDIMM - " + servizio + " - " + mittente + " - "
                  + "Tentativo di invio del messaggio riuscito ma risposta non ACK");
            }
          } else {
            //invio non riuscito
            log.warn("sendMessageS sha1:" + sha1Digest + " - KO - NOSEND - " + servizio + " - " + mittente + " - Invio del messaggio fallito");
          }
          return resp;
        } catch (final Throwable t) {
          SafeLogger.error(log, "sendMessageS Error: " + t.getMessage(), t);
          SafeLogger.warn(log, "sendMessageS sha1:" + sha1Digest + " - KO - ERR - " + servizio + " - " + mittente + " - Eccezione durante l'invio del messaggio");
          return ResponseErrors.SENDING_ERROR.asSoleClientResponse(t);
        }

      }
    } finally {
      final long end = System.currentTimeMillis();
      SafeLogger.warn(log, "sendMessageS sha1:" + sha1Digest + " completed ela=" + (end - start) + " - service=" + servizio);
    }
  }

  /**
   * Sends the probe without taking lockTransport. Error number 0 gives "OK! " plus the response
   * text; any other number gives "ERROR " with the response, and any throwable gives "ERROR " with
   * its stack trace.
   */
  public String checkTransport() {
    final long start = System.currentTimeMillis();
    try {
      log.trace("checkTransport init");
      final SoleClientResponse response = ClientFactory.getInstance().getTestTransport().sendMessage(checkTransportClientMessage, clientId, version, false);
      if (response.getErrorNumber() == 0) {
        return "OK! " + response.toString();
      }
      return "ERROR " + response.toString();
    } catch (final Throwable t) {
      log.error("Errore durante il test", t);
      return "ERROR " + Utilities.getStackTrace(t);
    } finally {
      final long end = System.currentTimeMillis();
      log.trace("checkTransport completed ela=" + (end - start));
    }
  }

  /**
   * Any throwable from starting the DAO is logged and turned into false, while stopSole has no
   * such guard and lets exceptions propagate.
   */
  public boolean startSole() {
    log.warn("Versione Interna: " + SoleClientInternalVersion.get());
    try {
      ClientFactory.getInstance().getMessageDao().start();
      return true;
    } catch (final Throwable t) {
      log.error("Errore durante l'invocazione di MessageDao.start()", t);
      return false;
    }
  }

  public void stopSole() {
    ClientFactory.getInstance().getMessageDao().stop();
  }

  /**
   * Returns the version taken from the constructor map, which may be null.
   */
  public String getVersionePorta() {
    return version;
  }

  public int getDemaConfig() {
    return DEMA_CONFIG;
  }

}
