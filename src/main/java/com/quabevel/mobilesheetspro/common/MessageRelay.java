/*
 * Relays Android messages to a listener: post and postEmpty queue messages on an internal Handler,
 * which is bound to the looper of the thread that builds the relay and hands each one to the
 * MessageListener when it is handled.
 */
package com.quabevel.mobilesheetspro.common;

import android.os.Handler;
import android.os.Message;

public class MessageRelay
{
	private static class ForwardingHandler extends Handler
	{
		MessageListener listener = null;
		
		public ForwardingHandler(MessageListener listener)
		{
			this.listener = listener;
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			if(listener != null)
				listener.onMessage(msg);
		}
	}
	
	public static interface MessageListener
	{
		public void onMessage(Message msg);
	}
	
	
	
	ForwardingHandler handler = null;
	
	public MessageRelay(MessageListener listener)
	{
		handler = new ForwardingHandler(listener);
	}
	
	public void post(Message msg)
	{
		handler.sendMessage(msg);
	}
	
	public Handler getHandler()
	{
		return handler;
	}
	
	public void postEmpty(int what)
	{
		handler.sendEmptyMessage(what);
	}
}
