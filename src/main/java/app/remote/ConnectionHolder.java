/*
 * Keeps the current Bluetooth socket and network socket in static fields, read and written only
 * under the class lock so a set or clear on one thread is seen by later gets on any thread;
 * clearConnections only drops both references.
 */
package app.remote;

import android.bluetooth.BluetoothSocket;

import java.net.Socket;

//holds the current connection sockets
class ConnectionHolder {
	
	private static BluetoothSocket bluetoothSocket;
	private static Socket socket;
	
	static synchronized void setBluetoothSocket(BluetoothSocket socket) {
		ConnectionHolder.bluetoothSocket = socket;
	}
	
	static synchronized BluetoothSocket getBluetoothSocket() {
		return bluetoothSocket;
	}
	
	static synchronized void setSocket(Socket socket) {
		ConnectionHolder.socket = socket;
	}

	static synchronized Socket getSocket() {
		return socket;
	}

	static synchronized void clearConnections() {
		bluetoothSocket = null;
		socket = null;
	}
}
