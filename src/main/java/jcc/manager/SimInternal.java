/*
 * Load-test client that repeatedly opens a batch of concurrent connections to port 9001 on the
 * given host, each sending a 1000-byte pattern and checking the reply. main starts one thread per
 * connection and sets the shared counter to the batch size, then waits for every thread to
 * decrement it before starting the next batch.
 */
package jcc.manager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class SimInternal implements Runnable {
	int id;
	String host;
	static public int count;

	SimInternal(String host, int id) {
		this.id = id;
		this.host = host;
	}

	public static Object syn = new Object();

	/**
	 * Expects the host as args[0] and the batch size as args[1]; it never returns, and between
	 * batches it polls every 100 ms until count reaches zero.
	 */
	public static void main(String[] args) {
		int nCount = Integer.parseInt(args[1]);
		while (true) {
			count = nCount;
			for (int i = 0; i < nCount; i++) {
				SimInternal inter = new SimInternal(args[0], i);
				new Thread(inter).start();
			}
			while (count > 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
		}
	}

	public void run() {
		try {
			System.out.print("Thread " + id);
			Socket client = new Socket(host, 9001);
			client.setSoTimeout(20000);
			DataInputStream dataInputStream = new DataInputStream(
					new BufferedInputStream(client.getInputStream()));
			OutputStream outputStream = client.getOutputStream();

			// Byte i of the request is (id + i) cut to a byte, so thread 3 sends 3, 4, 5, ...; the
			// reply must carry each value plus 2, so thread 3 expects 5, 6, 7, ....
			byte[] buffer = new byte[2048];
			int len = 1000, i;
			for (i = 0; i < len; i++)
				buffer[i] = (byte) (id + i);
			outputStream.write(buffer, 0, len);
			System.out.println(" Ready to receive");
			dataInputStream.readFully(buffer, 0, len);
			for (i = 0; i < len; i++)
				if (buffer[i] != (byte) (i + id + 2)) {
					System.out.println("Thread " + id + " Reply error");
					break;
				}
			// i equals len only when the check loop ran to the end without a mismatch; any
			// mismatch ends the whole process.
			if (i == len) {
				System.out.println("Thread " + id + " Received " + len
						+ " bytes");
			} else {
				System.exit(0);
			}
			dataInputStream.close();
			outputStream.close();
			client.close();
			// The decrement is done under syn so that concurrent threads do not lose updates; main
			// moves on once this reaches zero.
			synchronized (syn) {
				count--;
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
