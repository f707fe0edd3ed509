/*
 * Tracks one message moving in parts. For receiving, the first constructor starts from the first
 * part: media is streamed into a new file whose path becomes content, and text is decoded
 * directly. addPart then appends later parts only in strict index order. For sending, the path
 * constructor plus repeated nextPart calls read the file chunk by chunk into encoded strings until
 * currentSize reaches mediaSize. Streams are opened only at part 0 and closed by recycle.
 * smsContent mirrors progress for display.
 */
package com.jalviro.data;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Timer;

public class G4PduBody {
	/**
	 * A body counts as expired after two minutes without an accepted part, measured from
	 * construction or the last accepted part.
	 */
	private static final long BODY_EXPIRED_TIME = 2 * 60 * 1000;
	public int mediaSize; //audio or image
	/**
	 * Bytes written (receiving) or read (sending) so far.
	 */
	public int currentSize;
	public byte type;
	public String content;
	public int partIndex;
	public String sender;
	public String key;
	public int timeLength;
	private long lastPartTime;
	public boolean error;
	private FileOutputStream outputStream;
	private FileInputStream inputStream;
	public String phone;
	public MySmsManager.SmsContent smsContent;
	public Timer timer;
	/**
	 * writePart runs before createSmsContent, so smsContent is still null during the first write;
	 * that is why writePart checks for null.
	 */
	public G4PduBody(String sender, G4PduPart pduPart) {
		key = pduPart.key;
		partIndex = pduPart.partIndex;
		mediaSize = pduPart.mediaSize;
		timeLength = pduPart.timeLength;
		this.sender = sender;
		currentSize = 0;
		type = pduPart.type;
		lastPartTime = new Date().getTime();
		error = false;
		this.phone = pduPart.phone;
		if (pduPart.isMediaPart()) {
			writePart(pduPart);					
		} else {
			content = pduPart.parseText();			
		}
		createSmsContent();
	}
	
	private void createSmsContent() {
			smsContent = new MySmsManager.SmsContent();
			smsContent.content = content;
			smsContent.type = type;
			smsContent.setContentStatus(0, 1, 1, 1);
			smsContent.timeLength = timeLength;
			smsContent.read = false;
			smsContent.smsTime = new Date().getTime();
			smsContent.phone = phone;
			// The status depends on three cases: complete first, then a body holding only part 0,
			// otherwise in progress. writePart repeats the same choice.
			if (isCompleted()) {
				smsContent.updateStatus(0);
			} else if (isInitialized()) {
				smsContent.updateStatus(7);
			} else {
				smsContent.updateStatus(1);
			}
			smsContent.current = this.currentSize;
			smsContent.total = this.mediaSize;
			smsContent.createName();		
	}

	public boolean isInitialized() {
		return this.partIndex == 0;
	}
	
	/**
	 * The destination file is created only for part 0. Later parts reuse the open stream, and this
	 * method returns true without doing anything.
	 */
	private boolean openOutStream() {
		boolean success = true;
		if (this.partIndex == 0) {
			try {				
				// type 3 is audio, anything else is stored as an image
				if (type == 3) {
					content = SmsMediaFile.createInAudioFile(this.phone);	
				} else {
					content = SmsMediaFile.createInImageFile(this.phone);
				}				
				outputStream = new FileOutputStream(content);
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
		}	
		return success;
	}
		
	private void writePart(G4PduPart part) {
		error = !openOutStream();
		if (!error) {
			int writed = part.parseMedia(outputStream);
			// A negative count from parseMedia marks the body as failed.
			if (writed < 0) {
				this.error = true;
			}
			this.currentSize += writed;
			if(smsContent != null) {
				smsContent.current = currentSize;
				if (isCompleted()) {
					smsContent.updateStatus(0);
				} else if (isInitialized()) {
					smsContent.updateStatus(7);
				} else {
					smsContent.updateStatus(1);
				}
			}
		}
	}	

	public boolean isCompleted() {
		// Text bodies are complete at once. Media is complete once bytes reach the declared size;
		// for example, with mediaSize 1000 it is complete at currentSize 1000. With mediaSize 0 it
		// is complete immediately.
		return this.type == 1 || this.currentSize >= this.mediaSize;
	}

	public void addPart(G4PduPart pduPart) {
		// Only media parts can extend a body.
		error = !pduPart.isMediaPart();
		if (error) {
			Log.e("SMSM", "add part not media part");
		} else if (this.partIndex != pduPart.partIndex - 1 || this.partIndex < 0) {
			error = true;
			Log.e("SMSM", "add part this index:" + this.partIndex + ",partindex:" + pduPart.partIndex);
		} else {
			partIndex = pduPart.partIndex;
			this.lastPartTime = new Date().getTime();
			writePart(pduPart);
		}		
	}

	/**
	 * Sending constructor. mediaSize stays 0 until the first nextPart measures the file.
	 */
	public G4PduBody(byte type, String path) {
		content = path;
		this.type = type;
		mediaSize = 0;
		currentSize = 0;
		partIndex = 0;
	}

	private boolean openInputStream() {
		boolean success = true;
		if (this.partIndex == 0) {
			try {
				File mediafile = new File(content);
				// The file length is narrowed to int and becomes the size announced in every part.
				mediaSize = (int) mediafile.length();
				SmsMediaFile.createMediaPduKey(this);				
				inputStream = new FileInputStream(content);
				
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
						
		}	
		return success;
	}

	public boolean isBodyExpired() {		
		long currentTime = new Date().getTime();
		return currentTime - lastPartTime >= BODY_EXPIRED_TIME;
	}

	/**
	 * Each stream is closed in its own try, so a failure on one still closes the other.
	 */
	public void recycle() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(outputStream != null) {
				outputStream.close();	
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String nextPart() {
		// The partIndex 0 test lets the first call through even though isCompleted is already
		// true: text is always complete, and media still has mediaSize 0.
		if (this.partIndex == 0 || !this.isCompleted()) {
			G4PduPart pduPart = new G4PduPart();
			pduPart.type = this.type;
			pduPart.phone = phone;
			// type 1 is text, 3 audio, 2 image
			if (this.type == 1) {
				if (!pduPart.packet(this.content)) {
					return null;
				}
				return pduPart.getEncodedString();					
			} else if ((this.type == 3) || (this.type == 2)) {
				error = !openInputStream();
				if (error) {
					return null;
				}
				// Post-increment: the part carries the current index and the body moves to the
				// next one. For example, part 0 is sent, then partIndex becomes 1, so
				// openInputStream no longer reopens the file.
				pduPart.partIndex = this.partIndex++;
				pduPart.mediaSize = mediaSize;
				pduPart.timeLength = timeLength;
				pduPart.key = this.key;
				int readed = pduPart.packet(inputStream);				
				if (readed < 0) {
					this.error = true;
					return null;
				}
				// If each call read 1000 bytes of a 2500-byte file, currentSize would go 1000,
				// 2000, 2500, and the fourth call would return null.
				this.currentSize += readed;
				return pduPart.getEncodedString();																				
			}
			
			
		} else {
			return null;
		}
		
		// Types other than 1, 2 and 3 produce no part.
		return null;
	}
}
