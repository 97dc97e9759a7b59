/*
 * Keeps client messages in an H2 file database reached through one connection pool, which the
 * constructor builds from the ClientConfig path, name and options. start must run first: it
 * creates the messages_seq sequence and the messages table when they are absent, and it patches an
 * existing table. After that, insert, load, loadUnsent, count, updateSendDate and delete each
 * borrow a pooled connection, run their SQL and release the result set, statement and connection
 * in finally. cleanArchives drops the schema through SQL, while resetArchives works on the
 * database files directly. Each data method logs its elapsed milliseconds at debug level.
 */
package sole.client.dao;

import it.cup2000.log.SafeLogger;
import it.cup2000.utils.StringUtils;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.h2.api.ErrorCode;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.DeleteDbFiles;
import org.h2.tools.Recover;

import sole.client.ClientConfig;
import sole.client.ClientMessage;

public class H2DAOImpl implements MessageDAO {
	private static final Logger logger = Logger.getLogger(H2DAOImpl.class.getName());
	
	/**
	 * The only shared state; all SQL methods borrow from this pool, and closing a borrowed
	 * connection returns it to the pool.
	 */
	private final JdbcConnectionPool jdbcConnectionPool;
	public H2DAOImpl() { 
		ClientConfig clientConfig = ClientConfig.getInstance();
		// Backslashes become forward slashes so Windows paths form a valid H2 URL, e.g. path
		// C:\data and name sole give jdbc:h2:file:C:/data/sole.
		String dbPath = clientConfig.getDatabasePath().replace("\\", "/");
		String dbName = clientConfig.getDatabaseName().replace("\\", "/");
		String dbOptions = clientConfig.getDatabaseOptions();
		String dbJdbc = "jdbc:h2:file:"+dbPath+"/"+dbName;
		// Options are appended after a semicolon only when they contain text, so the URL carries
		// no trailing empty setting.
		if(StringUtils.hasText(dbOptions)) {
			dbJdbc += ";"+dbOptions;
		}
		logger.trace("db jdbc="+dbJdbc);
		jdbcConnectionPool = JdbcConnectionPool.create(dbJdbc, clientConfig.getDbUsername(), clientConfig.getDbPassword());
	} 
	
	/**
	 * Failures are only logged, never rethrown, so callers cannot tell a failed delete from a
	 * successful one; an id with no row deletes nothing and reports nothing.
	 */
	@Override
	public void delete(long message_id) {
		long start = System.currentTimeMillis();
		Connection connection = getConnection();
		PreparedStatement stDelete=null;
		try { 
			stDelete = connection.prepareStatement("delete from messages where id=?"); 
			stDelete.setLong(1, message_id);
			stDelete.execute();
			connection.commit();
		} catch(Throwable t) {
			logger.error("Errore durante la delete(id) in H2", t);
		} finally {
			closeStatement(stDelete);
			closeConnection(connection);
			long end = System.currentTimeMillis();
			logger.debug("delete ela="+(end - start));
		}
	}

	@Override
	public void insert(ClientMessage message) {
		long start = System.currentTimeMillis();
		Connection connection = getConnection();
		PreparedStatement stInsert = null;
		ResultSet rsOfKey=null;
		try {
			// The id comes from messages_seq, so start must have created the sequence; it starts
			// at 0, so the first stored message gets id 0.
			stInsert = connection.prepareStatement("insert into messages (id,service,sender,insert_date,last_send_date,content,digest)values (NEXTVAL('messages_seq'),?,?,?,?,?,?)");
			stInsert.setString(1, message.getService());
			stInsert.setString(2, message.getSender());
			// Both dates and the content must be non-null; a null causes a NullPointerException
			// here, which the catch rethrows as RuntimeException.
			stInsert.setTimestamp(3,new java.sql.Timestamp(message.getInsertDate().getTime()));
			stInsert.setTimestamp(4,new java.sql.Timestamp(message.getSendDate().getTime()));
			stInsert.setCharacterStream(5, new StringReader(message.getContent()), message.getContent().length());
			stInsert.setString(6, message.getDigest());
			stInsert.execute();
			// The key assigned by the sequence is read back and written into the caller's message
			// object, so after insert the message carries its database id.
			rsOfKey = stInsert.getGeneratedKeys();
			rsOfKey.next();
			message.setId(rsOfKey.getLong(1));
			connection.commit();
		} catch(Throwable t) {
			logger.error("Errore durante la insert(message) in H2", t);
			throw new RuntimeException("Errore durante la insert(message) in H2",t);
		} finally {
			closeResultSet(rsOfKey);
			closeStatement(stInsert);
			closeConnection(connection);
			long end = System.currentTimeMillis();
			logger.debug("insert ela="+(end - start));
		}
	}

	@Override
	public int count() {
		long start = System.currentTimeMillis();
		Connection connection = getConnection();
		Statement stLoad=null;
		ResultSet rsLoad=null;
		try{
		    stLoad = connection.createStatement(); 
			rsLoad = stLoad.executeQuery("select count(*) from messages");
			// -1 stands for a query that returned no row, although a count(*) query normally
			// yields exactly one.
			if(!rsLoad.next()) return -1;
			return rsLoad.getInt(1);
		} catch(Throwable t) {
			logger.error("Errore durante la count() in H2", t);
			throw new RuntimeException("Errore durante la count() in H2",t);
		} finally {
			closeResultSet(rsLoad);
			closeStatement(stLoad);
			closeConnection(connection);
			long end = System.currentTimeMillis();
			logger.debug("count ela="+(end - start));
		} 
	}
	
	/**
	 * Maps the row the caller has already positioned with next(). It reads columns by name and
	 * passes last_send_date before insert_date, so this argument order must stay in step with the
	 * ClientMessage constructor.
	 */
	private static ClientMessage getClientMessage(ResultSet rsLoad) throws NumberFormatException, SQLException {
		return new ClientMessage(
				rsLoad.getLong("id"),
				rsLoad.getString("service"),
				rsLoad.getString("sender"),
				rsLoad.getString("content"),
				rsLoad.getString("digest"),
				rsLoad.getTimestamp("last_send_date"),
				rsLoad.getTimestamp("insert_date"));
	}
	
	@Override
	public ClientMessage load(long idMessage) {
		long start = System.currentTimeMillis();
		Connection connection = getConnection();
		PreparedStatement stLoad=null;
		ResultSet rsLoad=null;
		try{
			stLoad = connection.prepareStatement("select * from messages where id=?");
			stLoad.setLong(1, idMessage);
			rsLoad = stLoad.executeQuery();
			// Returns null when no row has the id, as the interface promises.
			if(!rsLoad.next())return null;
			return getClientMessage(rsLoad);
		} catch(Throwable t) {
			logger.error("Errore durante la load(messageId="+idMessage+") in H2", t);
			throw new RuntimeException(t.getMessage(),t);
		} finally {
			closeResultSet(rsLoad);
			closeStatement(stLoad);
			closeConnection(connection);
			long end = System.currentTimeMillis();
			logger.debug("load ela="+(end - start));
		} 
	}
	
	
	@Override
	public List<ClientMessage> loadUnsent(int maxResult,long idGreaterThan) {
		long start = System.currentTimeMillis();
		Connection connection = getConnection();
		PreparedStatement stLoad=null;
		ResultSet rsLoad=null;
		try{
			// Pages by id: at most maxResult rows with id above idGreaterThan, in ascending order.
			// With ids 0 to 4, maxResult 2 and idGreaterThan 0, it returns 1 and 2; passing 2 next
			// returns 3 and 4. The query itself does not look at last_send_date.
			stLoad = connection.prepareStatement("select top ? * from messages where id>? order by id");
			stLoad.setInt(1,maxResult);
			stLoad.setLong(2,idGreaterThan);
			rsLoad = stLoad.executeQuery();
			// A negative maxResult makes this constructor throw IllegalArgumentException, which
			// the catch rethrows as RuntimeException.
			List<ClientMessage> messages = new ArrayList<>(maxResult);
			while (rsLoad.next()) {
				messages.add(getClientMessage(rsLoad));
			}
			return messages;
		} catch(Throwable t) {
			logger.error("Errore durante la loadUnsent(maxResult="+maxResult+",idGreaterThan="+idGreaterThan+") in H2", t);
			throw new RuntimeException(t.getMessage(),t);
		} finally {
			closeResultSet(rsLoad);
			closeStatement(stLoad);
			closeConnection(connection);
			long end = System.currentTimeMillis();
			logger.debug("loadUnsent ela="+(end - start));
		} 
	} 
	
	
	
	@Override
	public void updateSendDate(long messageId) {
		long start = System.currentTimeMillis();
		Connection connection = getConnection();
		PreparedStatement stUpdate=null;
		try {
			// The timestamp comes from the database clock, not the client's. Only SQLException is
			// caught and logged, so other errors still propagate.
			stUpdate = connection.prepareStatement("update messages set last_send_date=current_timestamp where id=?");
			stUpdate.setLong(1, messageId);
			stUpdate.execute();
			connection.commit();
		} catch (SQLException e) {
			logger.error("Errore aggiornando last_send_date del messaggio "+messageId, e);
		} finally { 
			closeStatement(stUpdate);
			closeConnection(connection);
			long end = System.currentTimeMillis();
			logger.debug("updateSendDate ela="+(end - start));
		}
	} 
	
	/**
	 * Any pool failure becomes a RuntimeException. Callers invoke this before their try, so on
	 * failure there is nothing to release.
	 */
	private Connection getConnection() {
		try {
			return jdbcConnectionPool.getConnection();
		} catch (Throwable t) {
			throw new RuntimeException("Errore durante la getConnections su BasicDataSource",t);
		}
	}
	 
	/**
	 * This helper and the two below it tolerate null and log close errors instead of throwing.
	 * That way cleanup in finally never hides the original exception, and the closes that follow
	 * still run.
	 */
	private static void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (Throwable t) {
				logger.error("Errore nella chiusura della connessione ad H2", t);
			} 
		}
	}
	
	private static void closeStatement(Statement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch (Throwable t) {
				logger.error("Errore nella chiusura dello Statement H2", t);
			} 
		}
	}
	
	
	private static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Throwable t) {
				logger.error("Errore nella chiusura del ResultSet H2", t);
			} 
		}
	}
	

	/**
	 * The two drops sit in separate blocks, so the table is still dropped when dropping the
	 * sequence fails. Errors are only logged, and start must be called again to recreate the
	 * schema.
	 */
	@Override
	public void cleanArchives() {
		Connection connection = getConnection();
		try {
			{ 
				Statement stDropSequence = null;
				try { 
					stDropSequence = connection.createStatement();
					stDropSequence.execute("DROP SEQUENCE messages_seq;");
				} catch(Throwable t) {
					logger.error("Errore durante la DROP SEQUENCE in H2", t); 
				} finally { 
					closeStatement(stDropSequence);
				}
			}
			{ 
				Statement stDropTable = null;
				try { 
					stDropTable = connection.createStatement();
					stDropTable.execute( "DROP TABLE messages;");
				} catch(Throwable t) {
					logger.error("Errore durante la DROP TABLE in H2", t);
				} finally { 
					closeStatement(stDropTable);
				}
			}
		} finally {
			closeConnection(connection);
		}
	}
	
	/**
	 * Recover first writes H2's recovery output for the configured database, then DeleteDbFiles
	 * removes its files quietly. If recovery throws, deletion is still attempted. These calls take
	 * the raw configured path, without slash normalization.
	 */
	@Override
	public void resetArchives() {
		ClientConfig clientConfig = ClientConfig.getInstance();
			try {
				Recover.execute(clientConfig.getDatabasePath(), clientConfig.getDatabaseName());
				DeleteDbFiles.execute(clientConfig.getDatabasePath(), clientConfig.getDatabaseName(), true);
			} catch(Throwable t) {
				try {
					logger.warn("exception when recovering db files", t);				
					DeleteDbFiles.execute(clientConfig.getDatabasePath(), clientConfig.getDatabaseName(), true);
				} catch (Exception e) {
					logger.error("exception when deleting db files", e);
				}
			}
			
	}
	
	@Override
	public void start() {
		logger.warn("invocata start()");
		//create the table [messages], if it doesn't already exist
		Connection connection = getConnection();
		Statement statement;
		try {
			statement = connection.createStatement();
		} catch(SQLException ecs) {
			throw new RuntimeException("Errore durante la createStatement in H2", ecs);
		}
		
	
		try {	
		
			// Database product metadata is fetched only when trace logging is on, and failures to
			// fetch it are ignored.
			if(logger.isTraceEnabled()) {
				try {
					DatabaseMetaData metaData = connection.getMetaData();
					logger.trace("DB="+metaData.getDatabaseProductName()+", version="+metaData.getDatabaseProductVersion());
				} catch(SQLException exml) {
					;//nop
				}
				
			}
			
			
			try {
				statement.execute("CREATE SEQUENCE messages_seq START WITH 0 INCREMENT BY 1;"); 
			} catch (SQLException e) {
				// An existing sequence is accepted with a warning; any other error aborts start.
				if(e.getErrorCode()!=ErrorCode.SEQUENCE_ALREADY_EXISTS_1){//skip duplicated sequence
					logger.fatal("Errore durante la CREATE SEQUENCE in H2", e);
					throw new RuntimeException("Errore durante la CREATE SEQUENCE in H2", e);		
				} else
					logger.warn("Tabella messages_seq gia' presente");
			}
	
	
			try {
				statement.execute("CREATE TABLE messages (ID BIGINT NOT NULL PRIMARY KEY, SERVICE  VARCHAR(100) NOT NULL, SENDER VARCHAR(100) NOT NULL, INSERT_DATE  TIMESTAMP, LAST_SEND_DATE  TIMESTAMP, CONTENT  CLOB, DIGEST VARCHAR(100));"); 
			} catch (SQLException e) {
				// An existing table is not an error: instead of creating it, start checks its
				// columns and patches them.
				if(e.getErrorCode()!=ErrorCode.TABLE_OR_VIEW_ALREADY_EXISTS_1){//skip duplicated table
					logger.fatal("Errore durante la CREATE TABLE in H2", e);
					throw new RuntimeException("Errore durante la CREATE TABLE in H2", e);		
				} else {
					logger.warn("Tabella messages gia' presente");				
					
					//verifica che id sia bigint
					{
						try {
							DatabaseMetaData metadata = connection.getMetaData();
							// The catalog is fixed to SOLE, and table and column are given in
							// upper case as H2 stores unquoted names. The lookup finds the column
							// only when the catalog matches, so with another name both patches are
							// skipped.
							ResultSet rsMetadata = metadata.getColumns("SOLE","PUBLIC","MESSAGES", "ID");
							if(rsMetadata.next()) {//ho trovato la colonna
								int dataType = rsMetadata.getInt("DATA_TYPE");
								// Any ID type other than BIGINT is altered to BIGINT NOT NULL so
								// that setLong and the sequence values fit the key.
								if(dataType!=Types.BIGINT) {
									String sql = "ALTER TABLE messages ALTER COLUMN id bigint not null;";
									statement.execute(sql);
									logger.warn("start: AUTOPATCH PD: modificata PK della tabella da varchar a bigint");
								}
							}
							closeResultSet(rsMetadata);
						} catch(SQLException alterPKType) {
							throw new RuntimeException("Errore durante la modifica del tipo della PK da varchar a bigint", alterPKType);		
						}
					}
					
					
					//sicurezza:: eseguo drop di altre colonne
					for(String dropColName : new String[]{"ALIAS","PASSWORD"}) {
						try {
							DatabaseMetaData metadata = connection.getMetaData();
							ResultSet rsMetadata = 
									metadata.getColumns("SOLE","PUBLIC","MESSAGES", dropColName);
							if(rsMetadata.next()) {//ho trovato la colonna
								String sql = "ALTER TABLE messages DROP COLUMN "+dropColName+";";
								statement.execute(sql);
								logger.warn("start: AUTOPATCH PD: drop colonna "+dropColName);
							}
							closeResultSet(rsMetadata);
						} catch(SQLException dropcol) {
							throw new RuntimeException("Errore durante la drop della colonna "+dropColName, dropcol);		
						}
					}
					
				} 
			}
		} finally {
			closeStatement(statement);
			closeConnection(connection);
		}
 
	}
	 
	/**
	 * Only logs, including the pool's active connection count; the pool stays open, so the data
	 * methods keep working after this call.
	 */
	@Override
	public void stop() {
		SafeLogger.warn(logger,"invocata stop()");
		SafeLogger.warn(logger,"jdbcConnectionPool: activeConnections="+jdbcConnectionPool.getActiveConnections());
	}
}
