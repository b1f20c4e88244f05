/*
 * Background thread that listens on an Android local socket in the abstract namespace and turns
 * text commands from a peer process into calls on CryptoPhoneService. It serves one client at a
 * time. It accepts a connection, reads messages until the stream ends, and acts on the first
 * pipe-separated token of each one, then goes back to accept. The loop only ends when the server
 * socket could not be created. After the loop, the last client socket and the server socket are
 * closed.
 */
package com.selravex.cryptophone.service;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import com.selravex.cryptophone.utils.AppEnv;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public final class LocalSocketServer extends Thread {

    private CryptoPhoneService service;
    /**
     * Stays null if the constructor failed to create the socket; run() then exits on its first
     * pass.
     */
    private LocalServerSocket serverSocket = null;
    private LocalSocket socket = null;
    private int bufferSize = 64;
    private InputStream input = null;
    /**
     * Volatile so a value written by another thread would be seen by the loop; within this class
     * only run() sets it.
     */
    private volatile boolean stopped = false;

    public LocalSocketServer(CryptoPhoneService service) {
        super();
        this.service = service;

        if (AppEnv.DEBUG) Log.d(CryptoPhoneService.TAG, " +++ Begin of localServerSocket() +++ ");

        try {
            // The peer must connect to exactly this name.
            serverSocket = new LocalServerSocket("/com/selravex/cpsocket");
        } catch (IOException e) {
            if (AppEnv.DEBUG) Log.d(CryptoPhoneService.TAG, "The LocalServerSocket created failed !!!");
            Log.e(CryptoPhoneService.TAG, "Exception" , e);
        }

        stopped = false;
    }

    @Override
    public final void run() {
        if (AppEnv.DEBUG) Log.d(CryptoPhoneService.TAG, " +++ Begin of run() +++ ");

        while (!stopped) {
            if (serverSocket != null) {
                try {
                    if (AppEnv.DEBUG) Log.d(CryptoPhoneService.TAG, "LocalServerSocket begins to accept()");
                    // Blocks until a client connects; the socket is overwritten on each accept.
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    if (AppEnv.DEBUG) Log.d(CryptoPhoneService.TAG, "LocalServerSocket accept() failed !!!");
                    Log.e(CryptoPhoneService.TAG, "Exception" , e);
                    // An accept failure skips this round and tries to accept again.
                    continue;
                }
                try {
                    input = socket.getInputStream();
                } catch (IOException e) {
                    if (AppEnv.DEBUG) Log.d(CryptoPhoneService.TAG, "getInputStream() failed !!!");
                    Log.e(CryptoPhoneService.TAG, "Exception" , e);
                    continue;
                }
                if (AppEnv.DEBUG) Log.d(CryptoPhoneService.TAG, "The client connect to LocalServerSocket");
                // The delimiter is a regular expression made only of plain characters, so messages
                // are separated by the literal text 0xff. For example, the stream "70|3" + "0xff"
                // + "1|12345" yields the messages "70|3" and "1|12345".
                Scanner s = new Scanner(input).useDelimiter("0xff");
                // Read messages until the client closes the connection
                while(socket != null && s.hasNext()) {
                    String message = s.next();
                    if (AppEnv.DEBUG) Log.i(CryptoPhoneService.TAG, "processing message [" + message + "]");
                    // tokens[0] is the command; the remaining tokens are its arguments. "70|3"
                    // splits into ["70", "3"].
                    String tokens[] = message.split("\\|");
                    try {
                        if (tokens[0].equals("1")) {
                            // A bare "1" still signals an incoming call, with an empty number.
                            if(tokens.length > 1) {
                                service.signalIncomingCall(tokens[1]);
                            } else {
                                service.signalIncomingCall("");
                            }
                        } else if (tokens[0].equals("7")) {
                            // phoneState is stored before updating, because ServiceHandler replays
                            // it as the message code to newly registered clients, where
                            // ManagerHandler maps 5, 7 and 9 to CONNECTING, CONNECTED and
                            // DISABLED.
                            service.phoneState = 7;
                            service.updatePhoneStatus(7);
                        } else if (tokens[0].equals("5")) {
                            service.phoneState = 5;
                            service.updatePhoneStatus(5);
                        } else if (tokens[0].equals("6")) {
                            service.refreshPhoneStatus();
                        } else if (tokens[0].equals("9")) {
                            service.phoneState = 9;
                            service.updatePhoneStatus(9);
                        } else if (tokens[0].equals("8")) {
                            service.refreshPhoneStatus();
                        } else if (tokens[0].equals("3")) {
                            // Commands that take arguments assume they are present; "3" alone
                            // throws ArrayIndexOutOfBoundsException, which is caught below.
                            service.signalKeyHash(tokens[1]);
                        } else if (tokens[0].equals("18")) {
                            service.signalCallDisconnected();
                        } else if (tokens[0].equals("19")) {
                            service.handleCallerId(tokens[1]);
                        } else if (tokens[0].equals("20")) {
                            service.handleClose();
                        } else if (tokens[0].equals("21")) {
                            service.signalKeyExchange();
                        } else if(tokens[0].equals("60")) {
                            service.refreshKeys();
                        } else if(tokens[0].equals("61")) {
                            service.terminateCall();
                        } else if(tokens[0].equals("63")) {
                            service.signalDisconnectReason(tokens[1]);
                        } else if(tokens[0].equals("10")) {
                            service.handleConfirmUI();
                        } else if(tokens[0].equals("70")) {
                            // A non-numeric argument such as "70|x" throws NumberFormatException,
                            // which is caught below.
                            service.setLineQuality(Integer.valueOf(tokens[1]));
                        } else if(tokens[0].equals("71")) {
                            service.phoneHash(tokens[1], tokens[2]);
                        } else if(tokens[0].equals("72")) {
                            // Needs two integer arguments, as in "72|4|2".
                            service.callStateDisconnected(Integer.valueOf(tokens[1]), Integer.valueOf(tokens[2]));
                        } else if(tokens[0].equals("73")) {
                            service.unlocked();
                        } else if(tokens[0].equals("74")) {
                            service.locked();
                        }
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                        // Only these two exceptions are caught per message, so a malformed message
                        // is logged and skipped without ending the connection. Unrecognised
                        // commands fall through every branch and are ignored.
                        Log.e(CryptoPhoneService.TAG, "Malformed message [" + message + "]", e);
                    }
                }
                // Closing the Scanner also closes its source, the socket's input stream.
                s.close();
                if (AppEnv.DEBUG) Log.d(CryptoPhoneService.TAG, "The client socket is NULL !!!");
                // Goes back to accept the next client.
                continue;
            } else {
                if (AppEnv.DEBUG) Log.d(CryptoPhoneService.TAG, "The LocalServerSocket is NULL !!!");
            }
            // Reached only when serverSocket is null, so the thread ends instead of spinning.
            stopped = true;
            break; // Leave the while(!stopped) loop
        }

        if (AppEnv.DEBUG) Log.d(CryptoPhoneService.TAG, "The LocalSocketServer thread is going to stop !!!");

        // socket still holds the last accepted client, if any.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                Log.e(CryptoPhoneService.TAG, "Exception" , ex);
            }
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                Log.e(CryptoPhoneService.TAG, "Exception" , ex);
            }
        }
    }
}
