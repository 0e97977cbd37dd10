package com.pelsavia.FnPS.mediaplayer;

import com.pelsavia.FnPS.FnPLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Tiny HTTP server that serves a split file as one stream, for devices without MediaDataSource.
 * The content is what SplittenFileInputStream gives: the header excluded and the scrambled bytes
 * restored. GET and HEAD are answered, with single "bytes=" ranges; each connection gets its own
 * thread and its own SplittenFileInputStream, and is closed after one answer.
 */
public class LocalFileStreamingServer implements Runnable {
    private static final String TAG = "LocalFileStreamingServer";

    private final String thePath;
    private final String theName;
    private String theAddress;
    private ServerSocket serverSocket;
    private Thread thread;
    private volatile boolean running;
    private final ArrayList<Socket> clients = new ArrayList<Socket>();

    /**
     * name only gives the last part of the URL; its directories, if any, are dropped.
     */
    public LocalFileStreamingServer(String path, String name) {
        thePath = path;
        // getName() drops directories, so "a/b/movie.mp4" gives "movie.mp4". An empty result
        // becomes "file", so the URL path is never just "/".
        String n = new File(name).getName();
        theName = n.isEmpty() ? "file" : n;
    }

    /**
     * Binds to address on a free port. Nothing is served before start().
     */
    public void init(String address) throws IOException {
        theAddress = address;
        // Port 0 picks a free port, and 8 bounds the queue of waiting connections. Only
        // connections to this one address are accepted.
        serverSocket = new ServerSocket(0, 8, InetAddress.getByName(address));
        FnPLog.d(TAG, "Bound to " + address + ":" + Integer.toString(serverSocket.getLocalPort()));
    }

    public boolean isRunning() {
        // Read once, so the null check and isAlive() look at the same thread.
        Thread t = thread;
        return running && (t != null) && t.isAlive();
    }

    public synchronized void start() {
        if (serverSocket == null) {
            FnPLog.e(TAG, "start() without init()");
            return;
        }
        // A second start() while running does not make a second accept thread.
        if (isRunning())
            return;
        running = true;
        thread = new Thread(this, TAG);
        // As a daemon, the listener does not keep the VM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closes the listening socket and every open connection, so nothing is served afterwards.
     */
    public synchronized void stop() {
        // Cleared before the socket is closed, so run() treats the failing accept() as a stop
        // rather than an error.
        running = false;
        close(serverSocket);
        // Under the clients lock, a connection accepted meanwhile is either closed here or refused
        // by run().
        synchronized (clients) {
            for (int i = 0; i < clients.size(); i++)
                close(clients.get(i));
            clients.clear();
        }
        // stop() on the accept thread itself must not join itself. Otherwise it waits at most one
        // second.
        if ((thread != null) && (thread != Thread.currentThread())) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }

    private static void close(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // who cares?
        }
    }

    public String getFileUrl() {
        String host = (theAddress.indexOf(':') >= 0) ? "[" + theAddress + "]" : theAddress;
        return "http://" + host + ":" + Integer.toString(serverSocket.getLocalPort()) + "/" + encode(theName);
    }

    private static String encode(String s) {
        try {
            // URLEncoder is meant for forms: a space must be %20 in a path, not '+'
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            return s;
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                final Socket client = serverSocket.accept();
                synchronized (clients) {
                    // running is checked again under the lock, so a client accepted while stop()
                    // runs is closed rather than added after the list was cleared.
                    if (!running) {
                        client.close();
                        break;
                    }
                    clients.add(client);
                }
                // One thread per connection, so a long transfer does not hold up the next
                // accept(), for example a second request made to seek.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, TAG + " client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // accept() fails once stop() closes the socket
                if (running)
                    FnPLog.e(TAG, "accept() " + e.toString());
                break;
            }
        }
        // Reached after any exit from the loop, so isRunning() turns false even after an accept()
        // error.
        running = false;
        FnPLog.d(TAG, "Stopped");
    }

    private void serve(Socket client) {
        SplittenFileInputStream in = null;
        try {
            // ISO-8859-1 maps each byte to one char, so the header bytes are read unchanged.
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            // A connection that closes before sending a request gets no answer.
            String line = reader.readLine();
            if (line == null)
                return;
            // "GET /movie.mp4 HTTP/1.1" gives the method, the target and the version; only the
            // first two are used.
            String[] request = line.split(" ");
            String range = null;
            // Only the Range header matters; the others are read and dropped
            while (((line = reader.readLine()) != null) && !line.isEmpty()) {
                // A case-insensitive prefix match; a later Range header replaces an earlier one.
                if (line.regionMatches(true, 0, "range:", 0, 6))
                    range = line.substring(6).trim();
            }
            FnPLog.d(TAG, "Request: " + request[0] + " " + (request.length > 1 ? request[1] : "") + " " + (range != null ? range : ""));

            // Methods are matched case-sensitively.
            boolean head = request[0].equals("HEAD");
            if (!head && !request[0].equals("GET")) {
                answer(out, "501 Not Implemented", null, 0);
                return;
            }
            String target = (request.length > 1) ? request[1] : "";
            // The query is dropped, so "/movie.mp4?x=1" still names the file.
            int q = target.indexOf('?');
            if (q >= 0)
                target = target.substring(0, q);
            try {
                // Undoes encode() from getFileUrl(), so "my%20file.mp4" matches a name with a
                // space.
                target = URLDecoder.decode(target, "UTF-8");
            } catch (IllegalArgumentException e) {
                // A bad escape names no file of ours
            }
            // Only the one file is served; any other path gets 404.
            if (!target.equals("/" + theName)) {
                answer(out, "404 Not Found", null, 0);
                return;
            }

            in = new SplittenFileInputStream(thePath, true);
            long length = in.length();
            long start = 0, end = length - 1;
            String status = "200 OK";
            String extra = null;
            // Single "bytes=a-b", "bytes=a-" or "bytes=-n" ranges; anything else gets the whole file
            if ((range != null) && range.startsWith("bytes=") && (range.indexOf(',') < 0)) {
                // The limit of -1 keeps empty parts: "100-" gives ["100", ""] and "-500" gives
                // ["", "500"].
                String[] r = range.substring(6).trim().split("-", -1);
                try {
                    if (r[0].isEmpty()) {
                        // A suffix range means the last n bytes: "-500" of 1000 bytes gives
                        // 500-999. An n past the length starts at 0.
                        start = Math.max(0, length - Long.parseLong(r[1].trim()));
                    } else {
                        // start is set before r[1] is read, so the catch must reset it.
                        // "bytes=100" has no "-" and throws once start is already 100.
                        start = Long.parseLong(r[0].trim());
                        if (!r[1].trim().isEmpty())
                            end = Math.min(Long.parseLong(r[1].trim()), length - 1);
                    }
                    // A start past the end, or a reversed range, gets 416 with the full length. An
                    // empty file gets 416 for any range, since its end is -1.
                    if ((start >= length) || (start > end)) {
                        answer(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + Long.toString(length), 0);
                        return;
                    }
                    status = "206 Partial Content";
                    extra = "Content-Range: bytes " + Long.toString(start) + "-" + Long.toString(end) + "/" + Long.toString(length);
                } catch (RuntimeException e) {
                    // A malformed range is ignored
                    start = 0;
                    end = length - 1;
                }
            }
            // Both ends are inclusive: 0-999 is 1000 bytes. Without a range, an empty file gives
            // 0.
            long remaining = end - start + 1;
            // The headers go out before any body byte. HEAD stops after them with the same
            // Content-Length a GET would get.
            answer(out, status, extra, remaining);
            if (head)
                return;

            // getCurrentPosition excludes the header, as start does
            in.skip(start - in.getCurrentPosition());
            // Reads and writes go in blocks of at most 64 KiB.
            byte[] buffer = new byte[64 * 1024];
            while (remaining > 0) {
                // Never ask past the end
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                // A stream that ends early leaves the body short of Content-Length; the client
                // only sees the connection close.
                if (n <= 0) {
                    FnPLog.e(TAG, "Short read, " + Long.toString(remaining) + " bytes missing");
                    break;
                }
                out.write(buffer, 0, n);
                remaining -= n;
            }
            out.flush();
        } catch (Exception e) {
            // Players often drop a connection half way to seek elsewhere. Nothing may escape here:
            // an uncaught exception on this thread would end the app.
            FnPLog.d(TAG, "serve() " + e.toString());
        } finally {
            // in is null when the answer came before the file was opened. The client is removed
            // from the list so stop() does not close it again.
            if (in != null)
                in.close();
            synchronized (clients) {
                clients.remove(client);
            }
            close(client);
        }
    }

    private void answer(OutputStream out, String status, String extra, long length) throws IOException {
        // The type is guessed from the name alone; an unknown extension gives
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(theName);
        // Connection: close, because each connection gets one answer and is then closed.
        String header = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + (type != null ? type : "application/octet-stream") + "\r\n"
                + "Accept-Ranges: bytes\r\n"
                + "Content-Length: " + Long.toString(length) + "\r\n"
                + (extra != null ? extra + "\r\n" : "")
                + "Connection: close\r\n\r\n";
        out.write(header.getBytes("ISO-8859-1"));
        // Flushed here because out is never closed, and closing the socket would drop unflushed
        // bytes.
        out.flush();
    }
}
