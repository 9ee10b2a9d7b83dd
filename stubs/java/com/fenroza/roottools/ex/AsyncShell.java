/*
 * Replacement of the maker's roottools library (com.fenroza.roottools.ex), which is not to be had.
 * Runs a shell from PATH ("su" for root, else "sh") on a background thread, writes the commands to it,
 * collects its output lines (standard error included) and reports the exit code, ErrorCode.TIMEOUT or
 * ErrorCode.EXECUTE to the listener on the main looper.
 */
package com.fenroza.roottools.ex;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AsyncShell {

	public static void gotRoot(final ErrorCode.OutputListener listener) {
		send(true, "id", new ErrorCode.OutputListener() {
			@Override
			public void onResult(int errorCode, List<String> output) {
				boolean root = errorCode == ErrorCode.NONE && output.toString().contains("uid=0(");
				listener.onResult(root ? ErrorCode.NONE : (errorCode != ErrorCode.NONE ? errorCode : ErrorCode.EXECUTE), output);
			}
		});
	}

	public static void send(boolean root, String command, ErrorCode.OutputListener listener) {
		send(root, new ParamBuilder().addCommand(command), listener);
	}

	public static void send(final boolean root, final ParamBuilder params, final ErrorCode.OutputListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final List<String> output = new ArrayList<String>();
				int errorCode = execute(root ? "su" : "sh", params, output);
				final int result = errorCode;
				if (listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onResult(result, output);
						}
					});
				}
			}
		}).start();
	}

	private static int execute(String shell, ParamBuilder params, final List<String> output) {
		try {
			final Process process = new ProcessBuilder(shell).redirectErrorStream(true).start();
			Thread reader = new Thread(new Runnable() {
				public void run() {
					try {
						BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
						String line;
						while ((line = in.readLine()) != null) {
							synchronized (output) {
								output.add(line);
							}
						}
					} catch (Exception e) {
					}
				}
			});
			reader.start();
			OutputStream in = process.getOutputStream();
			for (String command : params.mCommands)
				in.write((command + "\n").getBytes());
			in.write("exit\n".getBytes());
			in.close();
			if (!process.waitFor(params.mTimeout, TimeUnit.MILLISECONDS)) {
				process.destroy();
				return ErrorCode.TIMEOUT;
			}
			reader.join(1000);
			return process.exitValue();
		} catch (Exception e) {
			output.add(e.toString());
			return ErrorCode.EXECUTE;
		}
	}
}
