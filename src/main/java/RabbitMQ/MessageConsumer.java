package RabbitMQ;

import android.os.AsyncTask;
import android.os.Handler;

import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Message consumer
 * subscribe and receive events from rabbit mq
 * 
 */
public class MessageConsumer extends IConnectToRabbitMQ
{
	public static final String FANOUT_EXCHANGE_TYPE = "fanout";
	public static final String DIRECT_EXCHANGE_TYPE = "direct";
	public static final String DEFAULT_EXCHANGE_TYPE = FANOUT_EXCHANGE_TYPE;
	/**
	 * Used unless setQueue is called before connecting.
	 */
	private String	mQueue = "DefaultQueueName";//default queue name
	private OnReceiveMessageHandler mOnReceiveMessageHandler = null;
	private OnExceptionListener mOnExceptionListener = null;
	private QueueingConsumer MySubscription = null;
	
	/**
	 * Delegate Runnable to run the consumer.
	 */
	final Runnable mConsumeRunner = new Runnable() {
		public void run() {
			Consume();
		}
	};

	/**
	 * Both handlers bind to the looper of the thread that builds this object, so it must be built
	 * on a thread with a looper; message callbacks run there.
	 */
	private Handler mMessageHandler = new Handler();
	private Handler mConsumeHandler = new Handler();
	boolean isBroken = false;
	
	/**
	 * Constructing message consumer
	 * 
	 * @param server Host/ip of message broker
	 * @param userName User name
	 * @param userPwd Password
	 * @param port Server port
	 * @param virtualHost Virtual host
	 * @param exchange Exchange name
	 * @param exchangeType Exchange type
	 */
	public MessageConsumer(String server, String userName, String userPwd, int port, String virtualHost, String exchange, String exchangeType)
	{
		super(server, userName, userPwd, port, virtualHost, exchange, exchangeType);
	}
	
	/**
	 * set up the OnReceiveMessageHandler
	 * @param handler
	 */
	public void setOnReceiveMessageHandler(OnReceiveMessageHandler handler)
	{
		mOnReceiveMessageHandler = handler;
	}
	
	/**
	 * set up the OnExceptionListener
	 * @param onConnectionException
	 */
	public void setOnExceptionListener(OnExceptionListener onConnectionException)
	{
		mOnExceptionListener = onConnectionException;
	}

	/**
	 * Set the queue name
	 */
	public void setQueue(String queue)
	{
		mQueue = queue;
	}

	/**
	 * Connect to server and start to consume messages
	 * @return true if connected and consuming
	 */
	public boolean connectToRabbitMQ() {
		boolean rs = true;
		if (super.connectToRabbitMQ()) {
			// declare queue and bind it to exchange
			try
			{
				// The queue is not durable, not exclusive and not auto-deleted.
				mChannel.queueDeclare(mQueue, false, false,
						false, null);
				MySubscription = new QueueingConsumer(mChannel);
				// Fanout ignores routing keys, so one empty-key binding is enough. Other types bind
				// the queue's name as the key; the caller may add more bindings with AddBinding.
				if(FANOUT_EXCHANGE_TYPE.equals(MyExchangeType))
				{
					AddBinding("");
				}
				else
				{
					AddBinding(mQueue);
				}
				// Auto-ack is off; every message is acknowledged in Consume.
				mChannel.basicConsume(mQueue, false, "", MySubscription);
				// Set first: the runner then starts the background receive thread, which runs while it is true.
				Running = true;
				mConsumeHandler.post(mConsumeRunner);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				if(mOnExceptionListener!=null)
				{
					mOnExceptionListener.OnExceptionListener(e.getMessage());
				}
				rs = false;
			}
			
		} else {
			rs = false;
		}
		

		
		return rs;
	}
	
	/**
	 * Consume messages when they come
	 */
	private void Consume() {
		Thread thread = new Thread() {
			@Override
			public void run() {

				super.run();
				while (Running) {
					try {
						if (isBroken) {
						}
						// get the message.
						if (mChannel.isOpen()==true) {
							QueueingConsumer.Delivery delivery;
							
							// Blocks until a message arrives.
							delivery = MySubscription.nextDelivery();
							final byte[] msg = delivery.getBody();
							// The receive handler must be set before connecting. The ack below is
							// sent right after posting, without waiting for the handler to run.
							mMessageHandler.post(new Runnable() {
								public void run() {
									mOnReceiveMessageHandler.onReceiveMessage(msg);
								}
							});
							

							String result;
							try
							{
								// Decoded only for printLog; the handler gets the raw bytes.
								result = new String(msg, "UTF-8");
								printLog(result);
							}
							catch(UnsupportedEncodingException e)
							{
								e.printStackTrace();
								printLog("MQ Generate String failure...");
							}
							// ACK
							mChannel.basicAck(delivery
									.getEnvelope().getDeliveryTag(), false);
						}
					} catch (ShutdownSignalException e) {
						e.printStackTrace();

						// Subscribes again on the same channel only if it is still open. If that
						// fails, isBroken is set.
						try {
							// create consumer again
							if (mChannel.isOpen()) {
								MySubscription = new QueueingConsumer(mChannel);
								mChannel.basicConsume(mQueue, false,MySubscription);
								isBroken = false;
							}
						} catch (IOException e1) {
							isBroken = true;
							e1.printStackTrace();
						}

					} catch (ConsumerCancelledException e) {
						e.printStackTrace();
						if(mOnExceptionListener!=null)
						{
							mOnExceptionListener.OnExceptionListener("MQException"+e.getMessage());
						}
					} catch (Exception e)
					{
						e.printStackTrace();
						if(mOnExceptionListener!=null)
						{
							mOnExceptionListener.OnExceptionListener("MQException"+e.getMessage());
						}
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Add Binding from the Exchange to the internal queue
	 * @param key routing keys
	 * @throws IOException
	 */
	public void AddBinding(String key) throws IOException {
			mChannel.queueBind(mQueue, mExchange, key);
	}

	/**
	 * Remove binding from the Exchange to the internal queue
	 * @param key routing keys
	 * @throws IOException
	 */
	public void RemoveBinding(String key) throws IOException {
			mChannel.queueUnbind(mQueue, mExchange, key);
	}

	public void stopConsuming()
	{
		// Stops the loop and removes the fanout binding, but leaves the connection open; Dispose
		// closes it.
		Running = false; // Make the loop stop
		try {
			if(FANOUT_EXCHANGE_TYPE.equals(MyExchangeType))
			{
				RemoveBinding(""); // Remove the binding from the queue
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void printLog(String content)
	{
	}

	/**
	 * Interface for receiving messages
	 */
    public interface OnReceiveMessageHandler 
    {
    	/**
    	 * This method will be triggered when a message received
    	 * @param message the message received
    	 */
        public void onReceiveMessage(byte[] message);
    }
    
    public interface OnExceptionListener
    {
    	public void OnExceptionListener(String message);
    }
    
    /**
     * connect to MQ in the background
     */
    public void connect(){
    	// Each call starts a new task, and the boolean result is discarded.
    	new consumerConnect().execute();
    }
    
    
    private class consumerConnect extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			try{
				connectToRabbitMQ();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
	}
}
