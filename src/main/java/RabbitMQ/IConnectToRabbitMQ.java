package RabbitMQ;

import android.util.Log;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ExceptionHandler;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.TopologyRecoveryException;

import java.io.IOException;

/**
 * Connecting to RabbitMQ server
 */
public abstract class IConnectToRabbitMQ {
	/** Connection Factory */
	private ConnectionFactory mConnectionFactory = null;
	/**
	 * Connection settings are copied into the factory in the constructor, so changing them
	 * afterwards has no effect on new connections.
	 */
	protected String mUserName = null;
	protected String mUserPwd = null;
	private static final int DEFAULT_PORT = 5672;
	protected int mPort = DEFAULT_PORT;
	protected String mVirtualHost = null;
	protected String mServer = null;
	protected String mExchange = null;
	protected com.rabbitmq.client.Channel mChannel = null;
	protected Connection mConnection = null;
	/**
	 * Read by the consumer loop in subclasses; clearing it stops that loop.
	 */
	protected volatile boolean Running = false;
	protected String MyExchangeType = null;
	
	/**
	 * Constructing of this abstract class
	 * 
	 * @param server Host/ip of message broker
	 * @param userName User name
	 * @param userPwd Password
	 * @param port Server port
	 * @param virtualHost Virtual host
	 * @param exchange Exchange name
	 * @param exchangeType Exchange type
	 */
	public IConnectToRabbitMQ(String server, String userName, String userPwd,
			int port, String virtualHost, String exchange, String exchangeType) {
		mServer = server;
		mUserName = userName;
		mUserPwd = userPwd;
		mPort = port;
		mVirtualHost = virtualHost;
		mExchange = exchange;
		MyExchangeType = exchangeType;
		
		// Create a connectionFactory with the various
		// parameters necessary to connect to the rabbit mq server
				
		mConnectionFactory = new ConnectionFactory();
		mConnectionFactory.setHost(mServer);
		mConnectionFactory.setUsername(mUserName);
		mConnectionFactory.setPassword(mUserPwd);
		mConnectionFactory.setPort(mPort);
		mConnectionFactory.setVirtualHost(mVirtualHost);
		// Connection and handshake each fail after 1 s. The broker is asked for a 5 s heartbeat.
		mConnectionFactory.setConnectionTimeout(1000);//ms
		mConnectionFactory.setHandshakeTimeout(1000);//ms
		// The client reconnects on its own every 10 s, but topology recovery is off, so exchanges,
		// queues, bindings and consumers are not redeclared after a reconnect.
		mConnectionFactory.setAutomaticRecoveryEnabled(true);
		mConnectionFactory.setTopologyRecoveryEnabled(false);
		mConnectionFactory.setNetworkRecoveryInterval(10000);//ms
		mConnectionFactory.setRequestedHeartbeat(5);
		// All exceptions reported by the client library are ignored
		mConnectionFactory.setExceptionHandler(new ExceptionHandler(){

			@Override
			public void handleUnexpectedConnectionDriverException(
					Connection conn, Throwable exception) {
			}

			@Override
			public void handleReturnListenerException(Channel channel,
					Throwable exception) {
			}

			@Override
			public void handleFlowListenerException(Channel channel,
					Throwable exception) {
			}

			@Override
			public void handleConfirmListenerException(Channel channel,
					Throwable exception) {
			}

			@Override
			public void handleBlockedListenerException(Connection connection,
					Throwable exception) {
			}

			@Override
			public void handleConsumerException(Channel channel,
					Throwable exception, Consumer consumer,
					String consumerTag, String methodName) {
			}

			@Override
			public void handleConnectionRecoveryException(Connection conn,
					Throwable exception) {
			}

			@Override
			public void handleChannelRecoveryException(Channel ch,
					Throwable exception) {
			}

			@Override
			public void handleTopologyRecoveryException(Connection conn,
					Channel ch, TopologyRecoveryException exception) {
			}
			
		});
	}

	/**
	 * close Connection
	 */
	public void Dispose()
	{
		// Cleared first so a running consume loop stops. Closing the connection also closes its
		// channels, which is why the channel is aborted rather than closed.
		Running = false;
		try {
			if (mConnection!=null)
			{
				mConnection.close();
			}
			if(mChannel!=null)
			{
				mChannel.abort();
			}
		} catch (IOException | ShutdownSignalException e) {
			// ShutdownSignalException: the connection was already closed or lost, and its channels with it
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing here; subclasses override it to receive log text.
	 */
	public void printLog(String content)
	{
	}
	
	/**
	 * Declare the exchange with the configured type
	 * Using default channel
	 */
	public boolean connectToRabbitMQ() {
		// An open channel returns at once, without declaring the exchange again.
		if(mChannel!=null)
		{
			if(mChannel.isOpen()==true)
			{
				return true;//Let's assume everything right...
			}
			else
			{
				// A closed channel is dropped and a new one is made, on a new connection if Dispose
				// closed the old one.
				try {
					mChannel.abort();
				} catch (IOException e) {
					e.printStackTrace();
				}
				finally
				{
					mChannel = null;//make null so we would create a new one
				}
			}
			
		}
		try {
			if(mConnection==null || !mConnection.isOpen())
				mConnection = mConnectionFactory.newConnection();
			if(mChannel==null)
				mChannel = mConnection.createChannel();
			// Declared durable. The type must match any existing exchange of this name, or the
			// declare throws and this returns false.
			mChannel.exchangeDeclare(mExchange, MyExchangeType, true);
			// The broker sends at most one unacknowledged message at a time to consumers on this
			// channel.
			mChannel.basicQos(1);
			// A listener is added on every successful call.
			mConnection.addShutdownListener(new ShutdownListener(){

				@Override
				public void shutdownCompleted(ShutdownSignalException cause) {
					Log.w("MQWarning", "Connection closed!");
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
