package app.remote;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import fk33.remote.paid.R;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectionService extends Service
		implements MediaPlayer.OnCompletionListener,
		RemoteControlService.RemoteControlListener,
		FileSender.FileSenderCallback,
        FileWriter.FileWriterCallback,
		MediaCallbackForwarder.PlaybackListener{

	private static final int SERVER = 0;
	private static final int CLIENT = 1;

	private static final int SOCKET_IO_ERROR = 10;
	private static final int SOCKET_DISCONNECT_ERROR = 11;

	private static final int POSITION_FILE_OPERATION_COPY_ALL = 0;
	private static final int POSITION_FILE_OPERATION_COPY_SELECTED = 1;

	private SharedPreferences prefs;
	private boolean debugLogging;

    private boolean playlistActive;
		private boolean bluetoothOn;
	private boolean clientReady;
	private int clientState;
	private boolean autoStart = true;
	private boolean lanRestartServer;

	private final IBinder binder = new LocalBinder();
	private static Handler mainHandler;
	private static Handler mainHandler2;

	private ConnectThread connectThread;
	private SecondaryWriter streamThread;
	private BluetoothAdapter bluetoothAdapter;
	private android.support.v4.app.z.c notificationBuilder;
	private BroadcastReceiver stateReceiver;
	private BroadcastReceiver bluetoothReceiver;
	private BroadcastReceiver commandReceiver;
	private BroadcastReceiver intentReceiver;

	private String lastTrackKey;
	private Bitmap albumArt;
	private boolean artworkLoaded;
	private volatile boolean running;
	private Uri contentUri;

	private final String deviceName2;
	private final UUID serviceUuid;

	private final List<String> pendingQueries;
	private final AtomicBoolean busy;
    private volatile boolean active;
    private volatile int currentIndex;

	private ArrayList<RemoteFile> fileList;
	private List<RemoteItem> remoteItems;

	class ConnectThread extends Thread {
		private final boolean server;
		private final InputStream input;
		private final OutputStream output;
		private final Socket socket;
		private final BluetoothSocket bluetoothSocket;
		private final Handler writeHandler;
		private HandlerThread writeThread;
		private boolean connected = false;

		ConnectThread(BluetoothSocket socket) {
			server = false;
			this.socket = null;
			bluetoothSocket = socket;
			InputStream tempInput = null;
			OutputStream tempOutput = null;
			try {
				tempInput = socket.getInputStream();
				tempOutput = socket.getOutputStream();
				connected = true;
			} catch (IOException e) {
				if (debugLogging) com.a.a.a_2.a(e);
				showToast(R.string.error_reading_data);
				close();
			} catch (NullPointerException e) {
				if (debugLogging) com.a.a.a_2.a(e);
				showToast(R.string.connection_lost);
				close();
			}

			input = tempInput;
			output = tempOutput;
			writeThread = new HandlerThread("network_write_thread");
			writeThread.start();
			writeHandler = new Handler(writeThread.getLooper());
		}

		ConnectThread(Socket socket) {
			server = true;
			this.socket = socket;
			bluetoothSocket = null;
			InputStream tempInput = null;
			OutputStream tempOutput = null;
			try {
				tempInput = socket.getInputStream();
				tempOutput = socket.getOutputStream();
				connected = true;
			} catch (IOException e) {
				if (debugLogging) com.a.a.a_2.a(e);
				showToast(R.string.error_reading_data);
				close();
			} catch (NullPointerException e) {
				if (debugLogging) com.a.a.a_2.a(e);
				showToast(R.string.connection_lost);
				close();
			}

			input = tempInput;
			output = tempOutput;
			writeThread = new HandlerThread("network_write_thread");
			writeThread.start();
			writeHandler = new Handler(writeThread.getLooper());
		}

		@Override
		public void run() {
			try {
				int read;
				// Each message starts with a 4-byte length; zero or a negative value marks a typed
				// message whose own length follows in the next 4 bytes.
				do {
					byte[] intBuf = new byte[4];
					read = input.read(intBuf);
					if (read == 4) {
						int byteMsgLength = ByteBuffer.wrap(intBuf).getInt();
						// A length of 1 to 3,999,999 is a plain message read straight into a
						// buffer; anything else is either a typed header (0, -1, -2, -3) or
						// rejected.
						if (byteMsgLength <= 0 || byteMsgLength >= 4000000) {
							switch (byteMsgLength) {
									case -1:
										intBuf = new byte[4];
										read = input.read(intBuf);
										if (read == 4) {
										byteMsgLength = ByteBuffer.wrap(intBuf).getInt();
										// Each typed message has its own size cap: -1 allows under
										// 50,000,000 bytes, -2 under 1,000,000, -3 under 2,000,000
										// and 0 under 1,500,000.
										if (byteMsgLength > 0 && byteMsgLength < 50000000) {
											byte[] byteMsg = new byte[byteMsgLength];
										read = 0;
										// A single read may return fewer bytes than asked, so this
										// loops until the whole body is in; a negative count means
										// the peer closed mid-message.
										while (read != byteMsgLength) {
												int count = input.read(byteMsg, read, byteMsgLength-read);
												if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
												read += count;
										}
										// What arrives as message 9 on mainHandler2 depends on the
										// tag: -1 becomes 9, -2 becomes 10, -3 becomes 11, 0
										// becomes 7 and plain messages become 6.
										mainHandler2.obtainMessage(9, 0, 0, byteMsg).sendToTarget();
								} else {
									Intent intent = new Intent("fk33.remote.action_message_too_large");
									intent.putExtra("key_playlist_status", playlistActive);
									LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
									// Drains whatever is already buffered so the next read starts
									// at a fresh header; the pause lets more of the oversized body
									// arrive before checking again. Bytes arriving after the loop
									// ends will still be read as a header.
									while (input.available() > 0) {
											input.skip(input.available());
											Thread.sleep(200);
									}
									if (debugLogging)
											com.a.a.a_2.a(new IOException("Malformatted (or very large) msg camethrough to client."));
								}
								}
								break;
							case -2:
								intBuf = new byte[4];
								read = input.read(intBuf);
								if (read == 4) {
									byteMsgLength = ByteBuffer.wrap(intBuf).getInt();
									if (byteMsgLength > 0 && byteMsgLength < 1000000) {
										byte[] byteMsg = new byte[byteMsgLength];
										read = 0;
										while (read != byteMsgLength) {
											int count = input.read(byteMsg, read, byteMsgLength - read);
											if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
											read += count;
										}
										mainHandler2.obtainMessage(10, 0, 0, byteMsg).sendToTarget();
									} else {
										Intent intent = new Intent("fk33.remote.action_message_too_large");
										LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
										while (input.available() > 0) {
											input.skip(input.available());
											Thread.sleep(200);
										}
										if (debugLogging)
											com.a.a.a_2.a(new IOException("Malformatted (or very large) msg camethrough to client."));
									}
								}
								break;
							case -3:
										intBuf = new byte[4];
										read = input.read(intBuf);
										if (read == 4) {
											byteMsgLength = ByteBuffer.wrap(intBuf).getInt();
										if (byteMsgLength > 0 && byteMsgLength < 2000000) {
											byte[] byteMsg = new byte[byteMsgLength];
											read = 0;
											while (read != byteMsgLength) {
												int count = input.read(byteMsg, read, byteMsgLength - read);
												if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
												read += count;
											}
											mainHandler2.obtainMessage(11, 0, 0, byteMsg).sendToTarget();
									} else {
										Intent intent = new Intent("fk33.remote.action_message_too_large");
										LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
										while (input.available() > 0) {
											input.skip(input.available());
											Thread.sleep(200);
										}
										if (debugLogging)
											com.a.a.a_2.a(new IOException("Malformatted (or very large) msg camethrough to client."));
									}
								}

										break;
							// A zero length marks an image; an oversized one gets its own
							// image-specific broadcast instead of the generic one.
							case 0:
								intBuf = new byte[4];
								read = input.read(intBuf);
								if (read == 4) {
												byteMsgLength = ByteBuffer.wrap(intBuf).getInt();
												if (byteMsgLength > 0 && byteMsgLength < 1500000) {
													byte[] byteMsg = new byte[byteMsgLength];
											read = 0;
											while (read != byteMsgLength) {
														int count = input.read(byteMsg, read, byteMsgLength - read);
														if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
														read += count;
											}
											mainHandler2.obtainMessage(7, 0, 0, byteMsg).sendToTarget();
								} else {
									Intent intent = new Intent("fk33.remote.action_image_too_large");
									LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
									while (input.available() > 0) {
													input.skip(input.available());
										Thread.sleep(200);
									}
									if (debugLogging)
													com.a.a.a_2.a(new IOException("Malformatted (or very large) msg camethrough to client."));
								}
								}
								break;
							// Any other value, including negatives without a case here or lengths
							// of 4,000,000 and above, is treated as malformed and its buffered
							// bytes are discarded.
							default:
								Intent intent = new Intent("fk33.remote.action_message_too_large");
								intent.putExtra("key_playlist_status", playlistActive);
								LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(intent);
										while (input.available() > 0) {
											input.skip(input.available());
									Thread.sleep(200);
								}
								if (debugLogging)
									com.a.a.a_2.a(new IOException("Malformatted (or very large) msg came through to client."));
								break;
							}
						} else {
							byte[] byteMsg = new byte[byteMsgLength];
							read = 0;
							while (read != byteMsgLength) {
								int count = input.read(byteMsg, read, byteMsgLength - read);
								if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
								read += count;
							}
							mainHandler2.obtainMessage(6, 0, 0, byteMsg).sendToTarget();
						}
					}
				} while (read >= 0);
				// Reaching end of stream is turned into the same exception as a mid-message close,
				// so both share the cleanup below.
				throw new IOException(getString(R.string.remote_socket_closed));
					} catch (IOException e) {
						// Expected closures are not logged; only unexpected errors reach the debug
						// log.
						if (!e.getMessage().contains("bt socket closed") && !e.getMessage().equals(getString(R.string.remote_socket_closed)) && debugLogging)
					com.a.a.a_2.a(e);
				close();
					// Only the Bluetooth side goes back to listening after the link drops.
					if (!server) startListening();
		} catch (InterruptedException ignored) {
		}
			// Cleanup below runs after both an I/O error and an interrupt, so the service always
			// forgets this thread and reports the disconnect.
			connectThread = null;
			showToast(R.string.connection_lost);
			updateNotificationForState(SERVER);
			broadcastClientDisconnected();
				if (clientReady) {
					switch (clientState) {
						case POSITION_FILE_OPERATION_COPY_ALL:
							resetCopyState(false);
							break;
						case POSITION_FILE_OPERATION_COPY_SELECTED:
							resetTransferState(false);
							break;
					}
				}
	}

		/**
		 * Writes are queued on a dedicated thread so callers never block on the socket; buffers go
		 * out in the order they were posted.
		 */
		synchronized void write(final byte[] buffer) {
		writeHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					output.write(buffer);
				} catch (IOException e) {
						if (debugLogging) com.a.a.a_2.a(e);
					showToast(R.string.connection_lost);
					// Closing is posted to the main handler so it does not run on the write thread
					// that it shuts down.
					mainHandler2.post(
							new Runnable() {
								@Override
								public void run() {
									close();
								}
							}
					);
				}
			}
		});
	}

		/**
		 * Each stream and socket is closed separately so one failure does not stop the others from
		 * closing. Also runs from the constructors, where streams may still be null.
		 */
		void close() {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					showError(SOCKET_DISCONNECT_ERROR);
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					showError(SOCKET_DISCONNECT_ERROR);
				}
			}

			if (server) {
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e) {
						showError(SOCKET_DISCONNECT_ERROR);
					}
				}
			} else {
				if (bluetoothSocket != null) {
					try {
						bluetoothSocket.close();
					} catch (Exception e) {
						showError(SOCKET_DISCONNECT_ERROR);
					}
				}
			}
			// Passing null removes every pending callback and message, dropping queued writes
			// before the write thread quits.
			if (writeHandler != null) writeHandler.removeCallbacks(null);
			if (writeThread != null) writeThread.quit();
		}

		boolean isConnected() {
			return connected;
		}

		private synchronized void showError(int error) {
			int resId;
			switch (error) {
				case SOCKET_DISCONNECT_ERROR:
					resId = R.string.socket_disconnection_error;
					break;
				case SOCKET_IO_ERROR:
					resId = R.string.socket_read_error;
					break;
				default:
					resId = R.string.connection_error;
					break;
			}
			showToast(resId);
		}
	}

	/**
	 * Holds the service weakly so a pending message does not keep a destroyed service alive.
	 */
	private static class IncomingHandler extends Handler {

		private final WeakReference<ConnectionService> serviceRef;

		IncomingHandler(ConnectionService service) {
			serviceRef = new WeakReference<>(service);
		}

	}

	private class OutgoingConnectThread extends Thread {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;
		private boolean connected = false;
		private boolean created = false;
		private volatile boolean cancelled = false;

		OutgoingConnectThread(BluetoothDevice device) {
			this.device = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(serviceUuid);
				created = true;
			} catch (IOException e) {
				showToast(R.string.connection_error);
			}
			socket = tmp;
		}

		@Override
		public void run() {
			// Discovery is stopped first because an ongoing scan slows or disrupts RFCOMM
			// connection attempts.
			bluetoothAdapter.cancelDiscovery();
			try {
				socket.connect();
				connected = true;
			} catch (IOException e) {
				showToast(R.string.connection_failed);
				try {
					socket.close();
				} catch (IOException ignored) {
				}
				// A failure caused by cancel() closing the socket does not restart listening;
				// other failures do.
				if (!cancelled) startListening();
			}
			if (connected) {
				showToast(R.string.connected);
				ConnectionHolder.setBluetoothSocket(socket);
				openClientActivity();
			}
		}

		/**
		 * Closing the socket makes a blocked connect() in run() fail, which ends the thread.
		 */
		public void cancel() {
			cancelled = true;
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}

		boolean isCreated() {
			return created;
		}
	}

	class SecondaryWriter extends Thread {

        private final boolean server;
        private final BluetoothSocket bluetoothSocket;
        private final Socket socket;
        private final InputStream input;
        private final OutputStream output;
        private boolean connected = false;
        private HandlerThread writeThread;
        private final Handler writeHandler;

        SecondaryWriter(BluetoothSocket socket) {
            server = false;
            bluetoothSocket = socket;
            this.socket = null;
            InputStream tempInput = null;
            OutputStream tempOutput = null;
            try {
                tempInput = socket.getInputStream();
                tempOutput = socket.getOutputStream();
                connected = true;
            } catch (IOException e) {
                showToast(R.string.error_reading_data);
            }
            input = tempInput;
            output = tempOutput;
            writeThread = new HandlerThread("network_write_thread");
            writeThread.start();
            writeHandler = new Handler(writeThread.getLooper());
        }

        SecondaryWriter(Socket socket) {
			server = true;
            this.socket = socket;
            bluetoothSocket = null;
			InputStream tempInput = null;
			OutputStream tempOutput = null;
			try {
				tempInput = socket.getInputStream();
				tempOutput = socket.getOutputStream();
                connected = true;
			} catch (IOException e) {
                showToast(R.string.error_reading_data);
			}
			input = tempInput;
			output = tempOutput;
			writeThread = new HandlerThread("network_write_thread");
			writeThread.start();
			writeHandler = new Handler(writeThread.getLooper());
		}

		@Override
		public void run() {
			try {
					int read;
					byte[] message;
					int messageLength;
					// Each message starts with a 4-byte length; a negative value marks a typed
					// message whose own length follows in the next 4 bytes.
					do {
						byte[] intBuf = new byte[4];
						read = input.read(intBuf);
						if (read == 4) {
							messageLength = ByteBuffer.wrap(intBuf).getInt();
							// Plain messages here must be 1 to 39,999 bytes; this side reads them
							// with a single read and drops the message if fewer bytes come back.
							if (messageLength > 0 && messageLength < 40000) {
								message = new byte[messageLength];
								read = input.read(message);
								if (read == messageLength) {
									// A one-byte message is dispatched as type 0, any longer one
									// as type 6.
									int messageType = messageLength == 1 ? 0 : 6;
									mainHandler.obtainMessage(messageType, 0, 0, message).sendToTarget();
								}
							} else {
								// This side accepts only the -1 (under 50,000,000 bytes) and -3
								// (under 2,000,000 bytes) typed headers; 0, -2 and all others are
								// discarded as malformed.
								switch (messageLength) {
									case -1:
										intBuf = new byte[4];
										read = input.read(intBuf);
										if (read == 4) {
											messageLength = ByteBuffer.wrap(intBuf).getInt();
											if (messageLength > 0 && messageLength < 50000000) {
												message = new byte[messageLength];
												read = 0;
												while (read != messageLength) {
													int count = input.read(message, read, messageLength - read);
													if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
													read += count;
												}
												mainHandler.obtainMessage(9, 0, 0, message).sendToTarget();
											} else {
												reportMalformed(360);
												while (input.available() > 0) {
													input.skip(input.available());
													Thread.sleep(200);
												}
												if (debugLogging)
													com.a.a.a_2.a(new IOException("Malformatted (or very large) msg camethrough to server."));
											}
										}
										break;
									case -3:
										intBuf = new byte[4];
										read = input.read(intBuf);
										if (read == 4) {
											messageLength = ByteBuffer.wrap(intBuf).getInt();
											if (messageLength > 0 && messageLength < 2000000) {
												message = new byte[messageLength];
												read = 0;
												while (read != messageLength) {
													int count = input.read(message, read, messageLength - read);
													if (count < 0) throw new IOException(getString(R.string.remote_socket_closed));
													read += count;
												}
												mainHandler.obtainMessage(11, 0, 0, message).sendToTarget();
											} else {
												reportMalformed(360);
												while (input.available() > 0) {
													input.skip(input.available());
													Thread.sleep(200);
												}
												if (debugLogging)
													com.a.a.a_2.a(new IOException("Malformatted (or very large) msg camethrough to server."));
											}
										}
										break;
									default:
										reportMalformed(360);
										while (input.available() > 0) {
											input.skip(input.available());
											Thread.sleep(200);
										}
										if (debugLogging)
											com.a.a.a_2.a(new IOException("Malformatted (or very large) msg came through to server."));
										break;
								}
							}
						}
					} while (read >= 0);
					throw new IOException(getString(R.string.remote_socket_closed));
			} catch (IOException e) {
				if (!e.getMessage().contains("bt socket closed") && !e.getMessage().equals(getString(R.string.remote_socket_closed)) && debugLogging)
					com.a.a.a_2.a(e);
				close();
			} catch (InterruptedException ignored) {
			}
			// After any disconnect the service drops its per-session state: receivers, temporary
			// playlist and cached track key, before deciding whether to stop playback.
			streamThread = null;
			showToast(R.string.connection_lost);
			running = false;
			broadcastClientDisconnected();
			updateNotificationForState(CLIENT);
			unregisterReceivers();

			deleteTempPlaylist();
			artworkLoaded = false;
			lastTrackKey = "";
			busy.set(true);
			// Playback stops on disconnect unless the user has turned that preference off; the
			// default is on.
			if (prefs.getBoolean("pref_key_stop_on_disconnect", true)) {
				if (active)
					applyPlaybackApp();
				else
					handleStop();
			}

			// Bluetooth goes back to listening; a LAN session instead asks for a server restart
			// only when that is enabled.
			if (!server) startListening();
			else if (lanRestartServer)
				LocalBroadcastManager.getInstance(ConnectionService.this).sendBroadcast(new Intent("fk33.remote.action_restart_server_if_using_lan"));

			if (bluetoothOn) {
				switch (clientState) {
					case POSITION_FILE_OPERATION_COPY_ALL:
						resetCopyProgress();
						break;
					case POSITION_FILE_OPERATION_COPY_SELECTED:
						clearDownloadState();
						break;
				}
			}
		}

		synchronized void write(final byte[] buffer) {
			writeHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// The streams can be null when the constructor failed to open them, so the
						// write is skipped instead of throwing.
						if (output != null) output.write(buffer);
					} catch (IOException e) {
						if (debugLogging) com.a.a.a_2.a(e);
						mainHandler.post(
								new Runnable() {
									@Override
									public void run() {
										close();
									}
								}
						);
					}
				}
			});
		}

        void close() {
            if (input != null) {
                try {
					input.close();
				} catch (Exception e) {
					showError(SOCKET_DISCONNECT_ERROR);
				}
			}
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
					showError(SOCKET_DISCONNECT_ERROR);
				}
			}
            if (server) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
						showError(SOCKET_DISCONNECT_ERROR);
					}
				}
			} else {
                if (bluetoothSocket != null) {
                    try {
                        bluetoothSocket.close();
                    } catch (Exception e) {
						showError(SOCKET_DISCONNECT_ERROR);
					}
				}
			}
            if (writeHandler != null) writeHandler.removeCallbacks(null);
            if (writeThread != null) writeThread.quit();
		}

        boolean isConnected() {
            return connected;
		}

        private synchronized void showError(int error) {
			int resId;
			switch (error) {
				case SOCKET_DISCONNECT_ERROR:
					resId = R.string.socket_disconnection_error;
					break;
				case SOCKET_IO_ERROR:
					resId = R.string.socket_read_error;
					break;
				default:
					resId = R.string.connection_error;
					break;
            }
			showToast(resId);
		}
	}

}
