/*
 * Sends SMS contents as sequences of encoded parts and rebuilds incoming multi-part media. Each
 * outgoing content is tracked in a SlidingWindow, and each incoming media is tracked in a
 * G4PduBody keyed by its part key. Outgoing parts are queued to one PartSender thread, which
 * passes them to PhoneManager with a 50 ms pause after each send. Send responses arrive in
 * textResponse, which advances or finishes the matching window. A 10-second Timer per window or
 * body posts its timeout back through MainLooperHandler into textTimeOut or recvTimeOut. The
 * windows list and pdus map are shared by these paths and guarded by synchronizing on the
 * collections themselves, and all outcomes are reported to MySmsManager.
 */
package com.jalviro.data;

import android.util.Log;

import com.jalviro.phone.PhoneManager;
import com.jalviro.ui.MainLooperHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class G4PduManager
{
    /**
     * Created lazily; sharedManager is synchronized, so only one instance and one sender thread
     * are ever built.
     */
    private static G4PduManager manager = null;

    /**
     * Media bodies still being assembled, keyed by the key read from their first part; every
     * access here holds this map's lock.
     */
    private Map<String, G4PduBody> pdus;
    private PartSender partSender;
    /**
     * Outgoing contents that still expect responses or timeouts; a window leaves the list once a
     * result is reported for it.
     */
    private List<SlidingWindow> windows;

    /**
     * The sender thread starts as soon as the singleton exists, so parts queued by the first send
     * call are picked up at once.
     */
    private G4PduManager()
    {
        pdus = new HashMap<>();
        partSender = new PartSender();
        partSender.start();

        windows = new ArrayList<>();
    }

    public static synchronized G4PduManager sharedManager()
    {
        if (manager == null)
        {
            manager = new G4PduManager();
        }

        return manager;
    }

    /**
     * Finds the first window whose partResponse accepts the part id and cancels its timer. A
     * nonzero status reports a mapped error and drops the window. On success, several returned
     * parts are requeued; otherwise the window advances, reporting 4 if advancing fails and 0 once
     * the window is empty.
     */
    public void textResponse(int partId, int sendStatus)
    {
        LogManager.i("SMSX", "send response,id:%d,status:%d,windowSize:%d",
                partId, sendStatus,windows.size());
        synchronized (windows)
        {
            for (int i=0; i<windows.size(); ++i)
            {
                SlidingWindow window = windows.get(i);
                List<SlidingWindow.SendPart> ret;
                // partResponse returns null for a part id the window does not own, so the loop
                // moves on to the next window.
                if ((ret = window.partResponse(partId)) != null)
                {
                    killTimer(window);
                    // getSmsSendError turns the status into a result code, for example status 4
                    // gives 3 and status 7 gives 4.
                    if (sendStatus != 0)
                    {
                        sendResult(window.receiver, window.phone, window.contentId, getSmsSendError(sendStatus));
                        windows.remove(i);
                    }
                    else
                    {
                        // When the window hands back more than one part, all of them are queued,
                        // the timer is rearmed on the last of them, and the method returns without
                        // advancing the window.
                        if (ret.size() != 1)
                        {
                            for (int x=0; x<ret.size(); ++x)
                            {
                                partSender.send(ret.get(x));
                            }
                            setTimer(window, ret.get(ret.size() - 1).partId);
                            return;
                        }

                        // sendNextPart returns false only when the window yields an error part,
                        // which is reported here as result 4.
                        if (!sendNextPart(window))
                        {
                            sendResult(window.receiver, window.phone, window.contentId, 4);
                            windows.remove(i);
                        }
                        // An empty window after advancing means every part has been answered, so
                        // the success result 0 is sent.
                        if (window.isEmpty())
                        {
                            Log.i("GIM","Window:"+window+",empty");
                            sendResult(window.receiver, window.phone, window.contentId,0);
                            windows.remove(i);
                        }
                    }
                    // A part id is handled by at most one window, so the search stops at the first
                    // match.
                    break;
                }
            }
        }
    }

    /**
     * Only called with a nonzero status: 4 maps to 3, and every other value maps to 4.
     */
    private static int getSmsSendError(int smsError)
    {
        int ret = 4;
        switch(smsError)
        {
            case 4:
                {
                    ret = 3;
                    break;
                }
        }

        return ret;
    }

    /**
     * Runs on the main looper when a body's 10-second timer fires without a new part. It reports a
     * failed receipt and drops the body. Later parts with a nonzero index then find no body and
     * are ignored, while a fresh first part would start over.
     */
    public void recvTimeOut(G4PduBody body)
    {
        synchronized (pdus)
        {
            recvIM(body.sender, body, false);
            pdus.remove(body.key);
        }

    }

    /**
     * Asks the window which parts to resend for the timed-out part. While the resend limit is not
     * reached, those parts are queued and the timer is rearmed on the last one; once the limit is
     * reached, result 2 is reported and the window is dropped. partTimeOut runs before the limit
     * check on every call.
     */
    public void textTimeOut(SlidingWindow window, int partId)
    {
        synchronized (windows)
        {
            List<SlidingWindow.SendPart> parts = window.partTimeOut(partId);
            if (!window.isResendCountReache())
            {
                int lastPartId = -1;
                for (int i = 0; i < parts.size(); ++i)
                {
                    SlidingWindow.SendPart part = parts.get(i);
                    lastPartId = part.partId;
                    partSender.send(part);
                }
                // When the window returns no parts, lastPartId stays -1 and no new timer is armed.
                if (lastPartId >= 0)
                {
                    setTimer(window, lastPartId);
                }
            }
            else
            {
                //send failed
                sendResult(window.receiver, window.phone, window.contentId, 2);
                windows.remove(window);
            }
        }
    }


    /**
     * Pulls parts from the window and queues each ok one until a part is neither ok nor error. It
     * returns false as soon as an error part appears, even if earlier parts were already queued.
     * The timer is armed only when at least one part went out.
     */
    private boolean sendNextPart(SlidingWindow window)
    {
        int partId = -1;
        // Example: nextPart gives ok, ok, then a part that is neither ok nor error, so two parts
        // are queued and the timer waits on the second one's id.
        while (true)
        {
            SlidingWindow.SendPart part = window.nextPart();

            if (part.isError())
            {
                return false;
            }
            else if (!part.isOk())
            {
                break;
            }

            partSender.send(part);

            partId = part.partId;
        }

        if (partId >= 0)
        {
            setTimer(window, partId);
        }

        return true;
    }

    /**
     * Every send outcome in this manager ends here, is logged, and is forwarded to MySmsManager
     * with the window's phone and content id.
     */
    private void sendResult(String receiver, String phone, String id, int result)
    {
        LogManager.i("SMSX", "Send result,receiver:%s,phone:%s,id:%s,result:%d",
                receiver, phone, id, result);
        MySmsManager.sharedManager().sendResult(phone, id, 1, result);
    }

    /**
     * Chooses the MySmsManager call. A failure goes to recvResult with false. A completed body of
     * type 1 is added as content, and a completed body of another type gets recvResult true. An
     * initialized but incomplete body is added as unfinished content, and any other state sends a
     * progress update.
     */
    private void recvIM(String sender, G4PduBody body, boolean success)
    {
        LogManager.d("SMSX", "RECV IM,total:%d,current:%d,state:%d", body.smsContent.total,
                body.smsContent.current,body.smsContent.getStatus());
        if (!success)
        {
            MySmsManager.sharedManager().recvResult(body.smsContent, success);
        }
        else if (body.isCompleted())
        {
            if (body.type == 1)
            {
                MySmsManager.sharedManager().addSmsContent(body.smsContent, true, true);
            }
            else
            {
                LogManager.i("SMSX", "RECV success,id:%s", body.smsContent.id);
                MySmsManager.sharedManager().recvResult(body.smsContent, true);
            }
        }
        else if (body.isInitialized())
        {
            MySmsManager.sharedManager().addSmsContent(body.smsContent, false, true);
        }
        else
        {
            MySmsManager.sharedManager().contentUpdate(body.smsContent);
        }
    }

    /**
     * Cancels any earlier timer first, so a window has at most one pending timeout. The new Timer
     * fires once after 10000 ms with the part id it was armed for.
     */
    private void setTimer(SlidingWindow window, int partId)
    {
        killTimer(window);
        Timer timer = new Timer();
        timer.schedule(new TimerObj(window, partId),10000);
        window.timer = timer;
    }

    /**
     * Rearmed after each accepted part, so the 10 seconds count from the latest part rather than
     * the first.
     */
    private void setTimer(G4PduBody body)
    {
        killTimer(body);
        Timer timer = new Timer();
        timer.schedule(new TimerObj(body), 10000);
        body.timer = timer;
    }

    /**
     * Clearing the field after cancel lets the next killTimer or setTimer see that no timeout is
     * pending.
     */
    private void killTimer(G4PduBody body)
    {
        if (body.timer != null)
        {
            try
            {
                body.timer.cancel();
                body.timer = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void killTimer(SlidingWindow window)
    {
        LogManager.i("SMSX", "KillTimer,window:%s,timer:%s", window.toString(),
                window.timer==null?"null":window.timer.toString());
        if (window.timer != null)
        {
            try
            {
                window.timer.cancel();
                window.timer = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Type 1 goes out as text and every other type as media. The windows lock is held, so adding
     * the new window cannot interleave with textResponse or textTimeOut.
     */
    public boolean sendContent(String receiver, MySmsManager.SmsContent content)
    {
        synchronized (windows)
        {
            if (content.type == 1)
            {
                return sendText(receiver, content);
            }
            else
            {
                return sendMedia(receiver, content);
            }
        }
    }

    /**
     * Requests only the window's first part. The window is registered and timed only when that
     * part is ok, so a failed first part returns false and leaves nothing tracked. Any further
     * parts are sent from textResponse.
     */
    public boolean sendText(String receiver, MySmsManager.SmsContent content)
    {
        boolean ret = false;

        SlidingWindow window = new SlidingWindow();
        G4PduBody body = new G4PduBody(content.type, content.content);
        body.phone = content.phone;
        window.pduBody = body;
        window.phone = content.phone;
        window.contentId = content.id;
        window.receiver = receiver;

        SlidingWindow.SendPart part = window.nextPart();
        if (!part.isOk())
        {
            LogManager.i("SMSX", "Send Text part failed:%d", part.partStatus);
        }
        else
        {
            partSender.send(part);
            LogManager.i("SMSX", "SendText,receiver:%s,content:%s", receiver, content.content);
            windows.add(window);
            setTimer(window, part.partId);

            ret = true;
        }

        return ret;
    }

    /**
     * The window is added to the list before sendNextPart queues anything, so responses to its
     * first parts can already find it; timeLength is copied only on this media path.
     */
    public boolean sendMedia(String receiver, MySmsManager.SmsContent content)
    {
        G4PduBody body = new G4PduBody(content.type, content.content);
        body.timeLength = content.timeLength;
        body.phone = content.phone;

        SlidingWindow window = new SlidingWindow();
        window.pduBody = body;
        window.contentId = content.id;
        window.receiver = receiver;
        window.phone = content.phone;

        windows.add(window);

        return sendNextPart(window);
    }

    /**
     * Decodes one received SMS, and malformed Base64 or a too-short header is logged and dropped.
     * Media parts are merged into the body for their key, while other types become a one-off body
     * that is reported immediately.
     */
    public void recvMessage(String phone, String content)
    {
        synchronized (pdus)
        {
            G4PduPart part;
            try
            {
                part = new G4PduPart(content);
            }
            catch (IllegalArgumentException | IndexOutOfBoundsException e)
            {
                LogManager.e("SMSX", "RECV Message from:%s,but parse part failed", phone);
                return;
            }
            LogManager.d("SMSX", "RECV Message from:%s,partIndex:%d", phone,part.partIndex);
            if (part.isMediaPart())
            {
                G4PduBody body = pdus.get(part.key);
                // A first part starts a new body; a duplicate first part for a key already in
                // progress is ignored.
                if (part.partIndex == 0)
                {
                    if (body != null)
                    {
                        return;
                    }
                    else
                    {
                        body = new G4PduBody(phone, part);
                    }

                    if (body.error)
                    {
                        return;
                    }

                    // A body that is complete from its first part is reported but never stored in
                    // the map.
                    if (!body.isCompleted())
                    {
                        pdus.put(part.key, body);
                    }
                }
                else
                {
                    // A later part with no stored body (never started, or already timed out) is
                    // dropped.
                    if (body == null)
                    {
                        return;
                    }
                    // The pending timeout is cancelled before merging and rearmed below if the
                    // body is still incomplete.
                    killTimer(body);
                    body.addPart(part);

                    if (body.error)
                    {
                        LogManager.e("SMSX", "RECV Message from:%s,but add part failed", phone);
                        return;
                    }
                }

                recvIM(phone, body, true);

                // A completed body is recycled and then removed from the map, unless isInitialized
                // still returns true after recycling.
                if (body.isCompleted())
                {
                    body.recycle();
                    if (!body.isInitialized())
                    {
                        pdus.remove(body.key);
                    }
                }
                else
                {
                    setTimer(body);
                }
            }
            else
            {
                G4PduBody body = new G4PduBody(phone, part);
                recvIM(phone, body, true);
            }
        }
    }

    /**
     * One task class for both timeout kinds: type tells whether window and partId or body are the
     * valid fields.
     */
    public static class TimerObj extends TimerTask
    {
        public G4PduBody body;
        public SlidingWindow window;
        public int partId;
        public byte type;

        private static final byte TYPE_BODY = 0;
        private static final byte TYPE_WINDOW = 1;

        public TimerObj(SlidingWindow window, int partId)
        {
            this.window = window;
            this.partId = partId;
            this.type = TYPE_WINDOW;
        }

        public TimerObj(G4PduBody body)
        {
            this.body = body;
            this.type = TYPE_BODY;
        }

        public boolean isPduBody()
        {
            return type == TYPE_BODY;
        }

        /**
         * Runs on the Timer's own thread and passes the method name "timeOut" to
         * MainLooperHandler, so the handling itself happens on the main looper.
         */
        public void run()
        {
            MainLooperHandler.sharedHandler().performOnMainLooper(this, "timeOut");
        }

        /**
         * The timer field is cleared before calling the manager, so killTimer inside that call
         * finds nothing left to cancel.
         */
        public void timeOut()
        {
            if (isPduBody())
            {
                body.timer = null;
                G4PduManager.sharedManager().recvTimeOut(body);
            }
            else
            {
                window.timer = null;
                G4PduManager.sharedManager().textTimeOut(window, this.partId);
            }
        }
    }

    /**
     * A single worker drains the queue in FIFO order, so parts reach PhoneManager in the order
     * they were queued, at most one per 50 ms plus the send time. The id returned by PhoneManager
     * is stored on the part.
     */
    private static class PartSender implements Runnable
    {
        private static final int PART_INTERVAL = 50;
        public Thread thread;
        private boolean stopped;
        public Queue queue = new Queue();

        public PartSender()
        {

        }

        public void start()
        {
            stopped = false;
            thread = new Thread(this);
            thread.start();
        }

        public void send(SlidingWindow.SendPart part)
        {
            queue.put(part);
        }

        public void run()
        {
            while (!stopped)
            {
                SlidingWindow.SendPart part = queue.get();
                // Checked again after get returns, because get may block for a long time before
                // stopped is looked at.
                if (stopped)
                {
                    break;
                }
                part.sendId = PhoneManager.sharedManager().sendTextMessage(part.receiver, part.part);
                mySleep();
            }
        }

        private void mySleep()
        {
            try
            {
                Thread.sleep(PART_INTERVAL);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * FIFO list guarded by its own monitor, where put wakes a thread waiting in get.
     */
    private static class Queue
    {
        private LinkedList<SlidingWindow.SendPart> sendParts = new LinkedList<SlidingWindow.SendPart>();

        public Queue()
        {

        }

        public void put(SlidingWindow.SendPart part)
        {
            try{
                synchronized (sendParts)
                {
                    sendParts.add(part);
                    sendParts.notify();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Blocks while empty, waiting again after a wakeup that finds the list still empty. Only
         * the PartSender thread calls get, so one notify per put is enough.
         */
        public SlidingWindow.SendPart get()
        {
            SlidingWindow.SendPart ret = null;

            try
            {
                synchronized (sendParts)
                {
                    while (sendParts.isEmpty())
                    {
                        sendParts.wait();
                    }
                    ret = sendParts.getFirst();
                    // If the wait is interrupted, the exception is caught and get returns null.
                    sendParts.removeFirst();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return ret;
        }
    }
}
