/*
 * Tracks the parts of one outgoing PDU body that have been sent but not yet confirmed, allowing at
 * most five in flight. nextPart() pulls the next chunk from pduBody, numbers it and appends it, or
 * returns a status-only part telling why nothing was sent. partResponse() and partTimeOut() find a
 * part in the outstanding list and return it with every part before it, and timeouts count towards
 * a resend limit.
 */
package com.jalviro.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

public class SlidingWindow 
{
	public String phone;
	private static final byte WINDOW_SIZE = 5;
	private static final byte PART_OK = 0;
	private static final byte PART_WINDOW_FULL = 1;
	private static final byte PART_NO_DATA = 2;
	private static final byte PART_ERROR = 3;
	private static final byte RESEND_COUNT = 5;
	/**
	 * Part ids run from 1 and wrap back to 1 on reaching this value.
	 */
	private static final int MAX_PART_ID = 0x12345678;
	
	public String contentId;
	public String receiver;
	public G4PduBody pduBody;
	public LinkedList<SendPart> parts = new LinkedList<SendPart>();
	public byte timeoutCount = 0;
	public int currentPartId = 1;
	public Timer timer;
	
	private boolean isWindowFull()
	{
		return (parts.size() >= WINDOW_SIZE);
	}
	
	/**
	 * Status parts carry null data and partId 0 and are not queued. For a body of type 1 the body
	 * is dropped after its first part, so the next call reports no data.
	 */
	public SendPart nextPart()
	{
		SendPart part;
		if(isWindowFull())
		{
			part = SendPart.createPart(PART_WINDOW_FULL);
		}
		else if(pduBody == null)
		{
			part = SendPart.createPart(PART_NO_DATA);
		}
		else
		{
			String data = pduBody.nextPart();
			if(data == null)
			{
				if(pduBody.isCompleted())
				{
					part = SendPart.createPart(PART_NO_DATA);
				}
				else
				{
					part = SendPart.createPart(PART_ERROR);
				}
			}
			else
			{
				part = new SendPart(data, currentPartId++);
				part.receiver = this.receiver;
				// One less than the body's partIndex after its nextPart() call.
				part.partIndex = pduBody.partIndex-1;
				if(currentPartId >= MAX_PART_ID)
				{
					currentPartId = 1;
				}
				parts.addLast(part);
				if(pduBody.type == 1)
				{
					pduBody = null;
				}
			}
		}
		return part;
	}
	
	public boolean isEmpty()
	{
		return parts.isEmpty();
	}
	
	/**
	 * Example: sendIds [7, 8, 9] and a response for 8 return [7, 8] and remove nothing; a response
	 * for 7 returns [7] and removes it. Null when no part has that id.
	 */
	public List<SendPart> partResponse(int sendid)
	{
		boolean found = false;
		Iterator<SendPart> it = parts.iterator();
		List<SendPart> ret = new ArrayList<SendPart>();
		while(it.hasNext())
		{
			SendPart p = it.next();
			ret.add(p);
			if(p.sendId == sendid)
			{
				found = true;
				break;
			}
		}
		
		if(!found)
		{
			ret = null;
		}
		else
		{
			if(ret.size() == 1)
			{
				parts.removeFirst();
			}
		}
		
		return ret;
	}
	
	/**
	 * Like partResponse but matches partId and never removes parts; each match adds one timeout,
	 * and five reach the resend limit.
	 */
	public List<SendPart> partTimeOut(int partId)
	{
		boolean found = false;
		Iterator<SendPart> it = parts.iterator();
		List<SendPart> timedOut = new ArrayList<SendPart>();
		while(it.hasNext())
		{
			SendPart p = it.next();
			timedOut.add(p);
			if(p.partId == partId)
			{
				found = true;
				break;
			}
		}
		
		if(!found)
		{
			timedOut = null;
		}
		else
		{
			timeoutCount++;
		}
		
		return timedOut;
	}
	
	public boolean isResendCountReache()
	{
		return timeoutCount >= RESEND_COUNT; 
	}
	
	public static class SendPart
	{
		public String part;
		public int partIndex;
		public int partId;
		public int sendId = -1;
		public String receiver;
		public byte partStatus;
		
		public SendPart(String part, int partId)
		{
			this.part = part;
			this.partId = partId;
			this.partStatus = PART_OK;
		}
		
		public boolean isWindowFull()
		{
			return this.partStatus == PART_WINDOW_FULL;
		}
		
		public boolean isNoData()
		{
			return this.partStatus == PART_NO_DATA;
		}
		
		public boolean isError()
		{
			return this.partStatus == PART_ERROR;
		}
		
		public boolean isOk()
		{
			return this.partStatus == PART_OK;
		}
		
		public static SendPart createPart(byte status)
		{
			SendPart part = new SendPart(null, 0);
			part.partStatus = status;
			return part;
		}
	}
}
