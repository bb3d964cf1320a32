/*
 * Runs network diagnostics on a target: ping, a traceroute built from repeated single pings, and a
 * name lookup. Each runs on its own thread and posts lines to ResultHandler on the main looper,
 * which appends them to the result view. When no ping availability is stored yet, ProbeThread runs
 * one ping and the result is stored in VpnPreferences; it also decides which method list the
 * spinner gets. The worker field tells onClick whether Go starts a tool or stops the running one.
 * The ToolThread constructor's setDone(false) locks the inputs, and the setDone(true) posted when
 * a run ends unlocks them.
 */
package com.garrebex.vapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.dialog.MessageDialog;
import app.vpn.LogFiles;
import app.vpn.PingCommand;
import app.vpn.StreamUtils;
import app.vpn.VpnPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;

public class AnalyzeActivity extends AppCompatActivity
implements View.OnClickListener {

	private EditText targetInput;
	private Spinner methodSpinner;
	private EditText resultView;
	private Button goButton;
	private Button saveButton;
	/**
	 * Non-null from the moment a tool starts until it finishes or is stopped; onClick uses it to
	 * choose between start and stop.
	 */
	private Thread worker = null;
	private ResultHandler handler;

	/**
	 * Storing the result lets later launches skip the probe. With ping available the spinner gets
	 * analyze_method3, otherwise analyze_method1; onClick matches the chosen item's text against
	 * "Ping", "Traceroute" and "Nslookup".
	 */
	private void setupMethods(boolean pingAvailable) {
		VpnPreferences prefs = new VpnPreferences(this);
		prefs.setPingAvailable(pingAvailable);

		int resId;
		if (pingAvailable)
			resId = R.array.analyze_method3;
		else
			resId = R.array.analyze_method1;

		ArrayAdapter<CharSequence> adapter =
				ArrayAdapter.createFromResource(this,
						resId, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		methodSpinner.setAdapter(adapter);
		methodSpinner.setEnabled(true);
		goButton.setEnabled(true);
	}

	private void appendResult(String lines) {
		// The newline goes only between chunks, so the output never starts with an empty line from
		// this method.
		if (resultView.getText().length() > 0)
			resultView.append("\n");
		resultView.append(lines);

		// keep the cursor at the end of the output
		Editable text = resultView.getEditableText();
		Selection.setSelection(text, text.length());
	}

	/**
	 * Returns silently when no writer could be created; the success dialog appears only after the
	 * text is written.
	 */
	private void saveResult() {
		PrintWriter writer = LogFiles.createLogWriter(
				this, LogFiles.LogType.TESTLOG);
		if (writer == null)
			return;
		writer.println(resultView.getText().toString());
		StreamUtils.closeQuietly(writer);

		MessageDialog dialog = new MessageDialog();
		dialog.setMessage(getString(R.string.analyze_save_success));
		dialog.show(getSupportFragmentManager(), "message");
	}

	/**
	 * false turns Go into a stop button and locks the inputs. true unlocks them and appends the
	 * finish line only when worker is still set, that is when the tool ran to its end. A user stop
	 * has already cleared worker in onClick. Go is re-enabled here because stopping disabled it.
	 */
	private void setDone(Boolean done) {
		goButton.setText(
				done	? R.string.analyze_start : R.string.analyze_stop);
		targetInput.setEnabled(done);
		methodSpinner.setEnabled(done);
		saveButton.setEnabled(done);

		if (!done) return;

		if (worker != null) {
			worker = null;

			// E.g. "Ping has been finished.", using the spinner's current item.
			String lines = String.format(
					"%1$s has been finished.", methodSpinner.getSelectedItem());
			appendResult(lines);
		}
		goButton.setEnabled(true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.analyze_go:
			// The thread class is chosen by the item's text, ignoring case; an unmatched name
			// breaks out with worker still null. Each constructor posts its header and
			// setDone(false) before start.
			if (worker == null) {
				int index = methodSpinner.getSelectedItemPosition();
				String method = (String) methodSpinner.getItemAtPosition(index);
				String target = targetInput.getText().toString();
				if ("Ping".equalsIgnoreCase(method))
					worker = new PingThread(target, handler);
				else if ("Traceroute".equalsIgnoreCase(method))
					worker = new TracerouteThread(target, handler);
				else if ("Nslookup".equalsIgnoreCase(method))
					worker = new NslookupThread(target, handler);
				else
					break;
				worker.start();
			} else if (worker != null && worker.isAlive()) {
				worker.interrupt();
				worker = null;
				goButton.setEnabled(false);
			}
			break;
		case R.id.analyze_save:
			saveResult();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.activity_analyze);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		targetInput = findViewById(R.id.analyze_target);
		methodSpinner = findViewById(R.id.analyze_method);
		resultView = findViewById(R.id.analyze_result);
		goButton = findViewById(R.id.analyze_go);
		saveButton = findViewById(R.id.analyze_save);
		handler = new ResultHandler(Looper.getMainLooper(), this);

		goButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		VpnPreferences prefs = new VpnPreferences(this);
		// Null means no probe has run yet; the method spinner and Go stay disabled until
		// ProbeHandler delivers the result.
		Boolean pingAvailable = prefs.getPingAvailable();
		if (pingAvailable == null) {
			methodSpinner.setEnabled(false);
			goButton.setEnabled(false);
			ProbeHandler probeHandler = new ProbeHandler(Looper.getMainLooper(), this);
			ProbeThread probe = new ProbeThread(
					getString(R.string.analyze_ping), probeHandler);
			probe.start();
		} else {
			setupMethods(pingAvailable);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops a running tool at its next interrupt check.
		if (worker != null && worker.isAlive())
			worker.interrupt();
	}

	/**
	 * Delivers the probe result on the main looper, so setupMethods changes views on the UI
	 * thread.
	 */
	private static class ProbeHandler extends Handler {
		private AnalyzeActivity activity;

		public ProbeHandler(Looper loop,
				AnalyzeActivity activity) {
			super(loop);
			this.activity = activity;
		}

		public void postResult(Boolean pingAvailable) {
			Message msg = obtainMessage(0, pingAvailable);
			sendMessage(msg);
		}

		@Override
		public void handleMessage(Message msg) {
			activity.setupMethods((Boolean)msg.obj);
		}
	}

	private static class ProbeThread extends Thread {
		private ProbeHandler callback;
		private String command;

		public ProbeThread(String command, ProbeHandler handler) {
			this.command = command;
			callback = handler;
		}

		@Override
		public void run() {
			// Starts true and turns false when any line contains "Operation not permitted" or the
			// ping fails with an IOException. The result is posted in finally, so it is sent after
			// an IOException as well.
			boolean available = true;
			Process proc = null;
			BufferedReader reader;
			String line;
			try {
				proc = PingCommand.startPing(command, 1);
				reader = new BufferedReader(
						new InputStreamReader(
								proc.getInputStream()));
				while ((line = reader.readLine()) != null) {
					if (isInterrupted()) break;
					if (line.contains("Operation not permitted"))
						available = false;
				}
				reader.close();
			} catch (IOException e) {
				available = false;
			} finally {
				if (proc != null)
					proc.destroy();
				callback.postResult(available);
			}
		}
	}

	/**
	 * Runs on the main looper, so worker threads never touch views directly.
	 */
	private static class ResultHandler extends Handler {
		private AnalyzeActivity activity;

		public ResultHandler(Looper loop,
				AnalyzeActivity activity) {
			super(loop);
			this.activity = activity;
		}

		/**
		 * what 0 carries one output line; what 1 carries the Boolean passed to setDone.
		 */
		public void postLine(String line) {
			Message msg = obtainMessage(0, line);
			sendMessage(msg);
		}

		public void postDone(Boolean done) {
			Message msg = obtainMessage(1, done);
			sendMessage(msg);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				activity.appendResult((String)msg.obj);
				break;
			case 1:
				activity.setDone((Boolean)msg.obj);
				break;
			}
		}
	}

	private static class ToolThread extends Thread {
		// writes a header line and switches the screen into running state
		public ToolThread(String tag, String target,
				ResultHandler resultHandler) {
			this.target = target;
			this.resultHandler = resultHandler;

			// The header reads like "<date> - ping(host)". The constructor runs on the UI thread
			// inside onClick, so these messages are queued before any output from run.
			Calendar calendar = Calendar.getInstance();
			Date date = calendar.getTime();
			String divider = String.format("%1$s - %2$s(%3$s)",
					date.toString(), tag, target);
			// appendResult turns this empty line into a blank line that separates runs.
			resultHandler.postLine("");
			resultHandler.postLine(divider);
			resultHandler.postDone(false);
		}

		protected String target;
		protected ResultHandler resultHandler;
	}

	private static class PingThread extends ToolThread {
		public PingThread(String target,
				ResultHandler resultHandler) {
			super("ping", target, resultHandler);
		}

		@Override
		public void run() {
			Process proc = null;
			BufferedReader reader;
			String line;
			try {
				// Five pings are sent, and each output line is logged and posted. The interrupt is
				// checked between lines, so a stop takes effect when the next line arrives or the
				// stream ends.
				proc = PingCommand.startPing(target, 5);
				reader = new BufferedReader(
						new InputStreamReader(
								proc.getInputStream()));
				while ((line = reader.readLine()) != null) {
					if (isInterrupted()) break;
					Log.d("ping", line);
					resultHandler.postLine(line);
				}
				reader.close();
			} catch (IOException e) {
				resultHandler.postLine(e.getMessage());
			} finally {
				if (proc != null)
					proc.destroy();
				// Sent in finally so the controls come back after a normal end, a stop or an
				// IOException.
				resultHandler.postDone(true);
			}
		}
	}

	private static class TracerouteThread extends ToolThread {

		public TracerouteThread(String target,
				ResultHandler resultHandler) {
			super("traceroute", target, resultHandler);
		}

		/**
		 * Reads one ping run's output. address becomes "-" on the PING header and is replaced by a
		 * "From" reply or a "bytes from" reply; it stays null if no such line appears.
		 * reachedDestination is set from the statistics line. lastError keeps the last
		 * unrecognised line.
		 */
		private static class HopParser {
			public String address;
			public String lastError;
			public boolean reachedDestination = false;

			public void parseLine(String line) {
				if (line.length() == 0)
					return;

				String[] words;
				Log.d("traceroute", line);
				words = line.split("[,:]*\\s");
				if (words[0].equals("PING")) {
					address = "-";
					return;
				}

				if (words[0].equals("From")) {
					address = words[1];
					if (!words[2].startsWith("(") ||
							!words[2].endsWith(")"))
						return;
					address += " " + words[2];
					return;
				}

				if (words[0].equals("---") ||
						words[0].equals("rtt"))
					return;

				if (!words[1].equals("bytes")) {
					// "1 packets transmitted, 1 received" splits to "1", "packets", "transmitted",
					// "1"; a fourth word other than "0" means a reply came back from the target.
					if (words[1].equals("packets")) {
						if (!words[3].equals("0"))
							reachedDestination = true;
						return;
					}
					lastError = line;
					return;
				}

				address = words[3];
				if (!words[4].startsWith("(") ||
						!words[4].endsWith(")"))
					return;
				address += " " + words[4];
			}
		}

		@Override
		public void run() {
			BufferedReader reader;
			Process proc = null;
			String line;

			try {
				// Runs one single-packet ping for each hop number from 1 to 30, passing the hop
				// number to startPingWithTimeout, and posts one line per hop.
				for (int hops = 1; hops <= 30; hops++) {
					proc = PingCommand.startPingWithTimeout(target, 1, hops);
					reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
					HopParser parser = new HopParser();
					while ((line = reader.readLine()) != null) {
						if (isInterrupted()) {
							reader.close();
							return;
						}
						parser.parseLine(line);
					}
					reader.close();
					// A stop noticed after the stream ends returns before posting; finally still
					// destroys the process and posts done.
					if (isInterrupted())
						return;

					if (parser.address != null) {
						line = String.format("%1$2d. %2$s",
								hops, parser.address);
						resultHandler.postLine(line);
						if (parser.reachedDestination)
							break;
					} else {
						resultHandler.postLine(parser.lastError);
						break;
					}
					// Each hop's process is destroyed before the next starts. Setting proc to null
					// stops finally from destroying it again, while after a break finally destroys
					// the one still held.
					proc.destroy();
					proc = null;
				}
			} catch (IOException e) {
				resultHandler.postLine(e.getMessage());
			} finally {
				if (proc != null)
					proc.destroy();
				resultHandler.postDone(true);
			}
		}
	}

	private static class NslookupThread extends ToolThread {

		public NslookupThread(String target,
				ResultHandler resultHandler) {
			super("nslookup", target, resultHandler);
		}

		@Override
		public void run() {
			try {
				// The lookup blocks without checking the interrupt, so a stop is noticed only once
				// it returns. Each address posts a Name line, only when the host name is
				// non-empty, and then an Address line. A failed lookup posts the exception
				// message.
				InetAddress[] addresses =
						InetAddress.getAllByName(target);
				if (isInterrupted()) return;
				for (InetAddress addr : addresses) {
					String host = addr.getHostName();
					if (!TextUtils.isEmpty(host))
						resultHandler.postLine("Name: " + host);
					resultHandler.postLine(
							"Address: " + addr.getHostAddress());
				}
			} catch (IOException e) {
				resultHandler.postLine(e.getMessage());
			} finally {
				resultHandler.postDone(true);
			}
		}
	}
}
