/*
 * A chat test screen with three views: a name field, a message field and an output view. The first
 * Enter in the name field sets the sender name. Each Enter in the message field publishes "name:
 * text" to a fanout exchange through the send task. A MessageConsumer on the same exchange and
 * virtual host appends every message it receives to the output view, including this screen's own
 * messages. It connects in onResume and is disposed in onPause.
 */
package com.example.rabbit_mq;

import RabbitMQ.MessageConsumer;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.misrobot.futuredoctor.Base.BaseApplication;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.UnsupportedEncodingException;

/**
 * 测试聊天室
 */

public class RabbitMQDemoActivity extends Activity {
	private TextView mOutput;
	private MessageConsumer mConsumer;
	/**
	 * Used only as the routing key when publishing. A fanout exchange ignores routing keys, so
	 * each queue bound to the exchange receives the message.
	 */
	private String QUEUE_NAME = "QueueName";
	private String EXCHANGE_NAME = "OSCEChange";
	private String message = "";
	private String name = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rabbitmq_demo);
		Toast.makeText(RabbitMQDemoActivity.this, "RabbitMQ Chat Service!", Toast.LENGTH_LONG).show();
		final EditText nameInput = (EditText) this.findViewById(R.id.out3);
		nameInput.setOnKeyListener(new EditText.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean res = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Returning true consumes Enter so no newline is inserted. The first Enter fixes the
					// sender name and hides this field.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						res = true;
						name = nameInput.getText().toString();
						nameInput.setText("");
						nameInput.setVisibility(View.GONE);
					}
				}
				return res;
			}
		});
		final EditText messageInput = (EditText) this.findViewById(R.id.out2);
		messageInput.setOnKeyListener(new EditText.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean res = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// For example, name "Ann" and text "hi" give "Ann: hi". If no name was
						// entered yet, the line starts with ": ".
						message = name + ": " + messageInput.getText().toString();
						// A new task is created for each message, because one AsyncTask instance
						// can execute only once.
						new send().execute(message);
						messageInput.setText("");
						res = true;
					}
				}
				return res;
			}
		});
		mOutput = (TextView) findViewById(R.id.output);
		// Uses the same server, virtual host and exchange as send, with type fanout, so this
		// screen sees every message published there.
		mConsumer = new MessageConsumer(BaseApplication.getInstance().getMQServerIP(), "admin", "YOUR_MQ_PASSWORD", ConnectionFactory.DEFAULT_AMQP_PORT, "gzosce", "OSCEChange", "fanout");

		mConsumer.setOnReceiveMessageHandler(new MessageConsumer.OnReceiveMessageHandler() {
			public void onReceiveMessage(byte[] message) {
				String text = "";
				try {
					// If decoding fails, text stays empty and a blank line is appended.
					text = new String(message, "UTF8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				mOutput.append("\n" + text);
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Paired with Dispose in onPause, so the consumer runs only while the activity is in the
		// foreground, with one subscription.
		mConsumer.connect();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closing is network work, which Android does not allow on the main thread. AsyncTask's
		// serial executor runs it before the connect of the next onResume.
		AsyncTask.execute(new Runnable() {
			public void run() {
				mConsumer.Dispose();
			}
		});
	}



	/**
	 * Opens a fresh connection for each message and declares a durable fanout exchange and a plain
	 * queue; declaring an existing one with the same settings has no effect. It then publishes and
	 * closes. No result is used, since it returns null and has no onPostExecute.
	 */
	private class send extends AsyncTask<String,String,String>{

		@Override
		protected String doInBackground(String... strings) {
			try {
				ConnectionFactory factory = new ConnectionFactory();
				factory.setHost(BaseApplication.getInstance().getMQServerIP());
				factory.setVirtualHost("gzosce");

				factory.setUsername("admin");
				factory.setPassword("YOUR_MQ_PASSWORD");
				factory.setPort(ConnectionFactory.DEFAULT_AMQP_PORT);
				System.out.println(factory.getHost()+factory.getPort()+factory.getRequestedHeartbeat()+factory.getUsername());
				Connection connection = factory.newConnection();
				Channel channel = connection.createChannel();
				channel.exchangeDeclare(EXCHANGE_NAME,"fanout",true);
				channel.queueDeclare(QUEUE_NAME, false, false, false, null);

				String body = "";
				for(int i=0;i<strings.length;i++) {
					// Joins all arguments with no separator; the key listener passes exactly one.
					body += strings[i];
				}
				// getBytes uses the platform default charset, which is UTF-8 on Android and
				// matches the consumer's decoding.
				channel.basicPublish(EXCHANGE_NAME,QUEUE_NAME, null, body.getBytes());

				channel.close();
				connection.close();

			} catch (Exception e) {
				// On any failure the message is lost, with only a stack trace and no notice on
				// screen.
				e.printStackTrace();
			}
			return null;
		}
	}

}
