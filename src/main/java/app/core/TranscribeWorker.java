/*
 * Transcribes audio clips in the background and stores the results. enqueue queues a clip unless a
 * transcript already exists. processNext takes one clip, checks for a model file and enough
 * battery, loads the audio, decodes it with a lazily built engine under a watchdog, and saves the
 * outcome with the store generation read at the start. Each requeue and save is checked against
 * that generation, so work from before a store reset is dropped. Failed attempts are counted per
 * clip, and a clip is given up after three. Listeners hear of each change, and wake releases
 * awaitWake.
 */
package app.core;

import app.util.Callback;
import app.util.TranscribeQueue;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.SetsKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import app.lists.CommonUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TranscribeWorker implements RecorderListener {
	public static final Set hallucinations = SetsKt.setOf(new String[]{"thank you", "thanks", "thank you very much", "thank you for watching", "thanks for watching", "thank you so much", "subscribe", "bye", "bye bye", "goodbye", "you", "the end", "okay", "ok", "so", "hmm", "uh", "um"});
	/**
	 * Maps a clip id to its audio bytes; a null result ends the clip as NO_AUDIO.
	 */
	public final Function1 audioSource;
	/**
	 * Returns the model file, or null while no model is ready.
	 */
	public final Function0 modelProvider;
	public final Function1 engineFactory;
	public final Function2 decoder;
	public final Function0 batteryProvider;
	/**
	 * Watchdog limit per clip in milliseconds; zero or less runs without a watchdog.
	 */
	public final long timeoutMillis;
	public final Function0 clock;
	public final TranscriptCache store;
	/**
	 * Its map is read and changed under the queue's own monitor.
	 */
	public final TranscribeQueue queue = new TranscribeQueue(6);
	/**
	 * Copy-on-write, so notifyListeners can iterate while listeners are added or removed.
	 */
	public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
	public final Object lock = new Object();
	/**
	 * Per-clip counts of null outcomes and rejected saves, guarded by the map itself.
	 */
	public final HashMap retryCounts = new HashMap();
	/**
	 * Set by reset; while it is true, cancel, enqueue and requeueIfCurrent return at once and
	 * processNext empties the queue.
	 */
	public volatile boolean stopped;
	/**
	 * Clip being processed, or null between clips; statusOf reports it as PENDING.
	 */
	public volatile String currentId;
	public volatile SignalDecoder engine;
	public volatile boolean unloadRequested;
	/**
	 * Cleared at the start of each clip; when it is true after a null outcome, the attempt is not
	 * counted and the step is WAIT_BATTERY.
	 */
	public volatile boolean batteryLow;
	/**
	 * Per-clip counts of exceptions thrown while processing; the third stops requeueing.
	 */
	public final HashMap failures = new HashMap();
	public volatile int openFailures;
	/**
	 * Guarded by lock; a wake that arrives before awaitWake is kept rather than lost.
	 */
	public boolean wakeFlag;
	public volatile AudioTask resultSink;
	public volatile boolean retryPending;
	/**
	 * Clips whose result should be reported; cancel adds an id, success or giving up removes it,
	 * and reset clears the set.
	 */
	public final ConcurrentHashMap.KeySetView activeIds;

	/**
	 * Deletes the stored transcript file, caches a null entry, drops any queued entry and queues
	 * the clip again with a fresh clock time. The null entry lets enqueue find the key without a
	 * transcript, so it queues the clip instead of rereading a file.
	 */
	public final void cancel(String id) {
		if (stopped) return;
		var store = this.store;
		synchronized (store) {
			var f = store.fileFor(id);
			if (f != null) f.delete();
			store.entries.put(id, null);
			store.expiry.remove(id);
		}
		var queue = this.queue;
		synchronized (queue) {
			queue.map.remove(id);
		}
		activeIds.add(id);
		// Listeners and the worker are told only when the queue accepts the clip.
		if (this.queue.offer(new ClipRef(id, ((Number) clock.invoke()).longValue()))) {
			notifyListeners();
			wake();
		}
	}

	public final void notifyListeners() {
		// A listener's exception is swallowed so the rest still run.
		for (var l : (CopyOnWriteArrayList<Function0>) listeners) {
			try {
				l.invoke();
			} catch (Throwable ignored) {
			}
		}
	}

	public final void closeEngine() {
		// The field is cleared before close, so other threads stop seeing an engine that is being
		// closed.
		var e = engine;
		engine = null;
		if (e != null) {
			try {
				e.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * The battery watchdog found the battery low mid-clip. Resetting the engine ends the running
	 * decode, so processNext requeues the clip and waits for power.
	 */
	@Override
	public final void onLowBattery() {
		var e = engine;
		if (e != null) e.reset();
	}

	public final void unloadIfIdle() {
		// Within this class it runs at the start and end of processNext and right after an engine
		// is built, so an unload requested mid-decode waits until the clip ends.
		if (unloadRequested) {
			unloadRequested = false;
			closeEngine();
		}
	}

	/**
	 * Queues ref unless a transcript for its clip is cached or on disk. For example, the null
	 * entry left by cancel gives loaded as null, so the clip is queued.
	 */
	public final void enqueue(ClipRef ref) {
		if (stopped) return;
		var store = this.store;
		var id = ref.clipId;
		Transcript loaded;
		lookup: {
			int stamp;
			synchronized (store) {
				if (store.entries.containsKey(id)) {
					loaded = (Transcript) store.entries.get(id);
					break lookup;
				}
				// The generation is taken before the unlocked file read, so the later put can tell
				// whether a reset happened in between.
				stamp = store.generation;
			}
			var f = store.fileFor(id);
			if (f == null) {
				loaded = null;
			} else {
				var result = store.readFile(f);
				Transcript t = (Transcript) result.getFirst();
				if (((Boolean) result.getSecond()).booleanValue()) {
					// Cache only if the store was not reset meanwhile.
					synchronized (store) {
						if (stamp == store.generation && !store.entries.containsKey(id)) {
							store.entries.put(id, t);
						}
					}
				}
				loaded = t;
			}
		}
		// Any loaded transcript, FAILED included, keeps the clip out of the queue.
		if (loaded != null) return;
		if (queue.offer(ref)) {
			notifyListeners();
			wake();
		}
	}

	// Gives up on a clip after its third failed attempt.
	public final boolean recordFailure(ClipRef ref, int stamp) {
		// Clips that are no longer active are neither counted nor given up. For example, counts 1
		// and 2 return false; the third clears the count, deactivates the clip and saves an empty
		// FAILED transcript under the caller's stamp.
		if (!activeIds.contains(ref.clipId)) return false;
		int count;
		synchronized (retryCounts) {
			var prev = (Integer) retryCounts.get(ref.clipId);
			count = (prev == null ? 0 : prev) + 1;
			retryCounts.put(ref.clipId, count);
		}
		if (count < 3) return false;
		synchronized (retryCounts) {
			retryCounts.remove(ref.clipId);
		}
		activeIds.remove(ref.clipId);
		store.save(ref.clipId, new Transcript(TranscriptStatus.FAILED, ""), stamp);
		return true;
	}

	public final void reset() {
		// Empties the queue, the exception counts and the active set, and resets the engine only
		// while a clip is running, which ends its decode.
		stopped = true;
		var queue = this.queue;
		synchronized (queue) {
			queue.map.clear();
		}
		synchronized (failures) {
			failures.clear();
		}
		activeIds.clear();
		if (currentId != null) {
			var engine = this.engine;
			if (engine != null) engine.reset();
		}
		notifyListeners();
	}

	public final void wake() {
		// The flag is set under lock before notifying, so a thread that has not yet started
		// waiting still sees it.
		synchronized (lock) {
			wakeFlag = true;
			lock.notifyAll();
		}
	}

	public final void awaitWake(long timeout) {
		synchronized (lock) {
			// Waits only when no wake is pending. A timeout of zero or less waits without limit,
			// and an interrupt or early wakeup simply returns, so callers must loop.
			if (!wakeFlag) {
				try {
					if (timeout > 0L) lock.wait(timeout);
					else lock.wait();
				} catch (InterruptedException ignored) {
				}
			}
			wakeFlag = false;
		}
	}

	/**
	 * Requeues only while the store generation still equals stamp, and neither notifies nor wakes,
	 * so the clip is picked up on a later poll.
	 */
	public final void requeueIfCurrent(ClipRef ref, int stamp) {
		if (stopped) return;
		var store = this.store;
		int g;
		synchronized (store) {
			g = store.generation;
		}
		if (g != stamp) return;
		queue.offer(ref);
	}

	public final TranscribeStep processNext() {
		Function0 done;
		unloadIfIdle();
		if (stopped) {
			var queue = this.queue;
			synchronized (queue) {
				queue.map.clear();
			}
			return TranscribeStep.IDLE;
		}
		var next = queue.poll();
		if (next == null) return TranscribeStep.IDLE;
		var modelFile = (File) modelProvider.invoke();
		if (modelFile == null) return TranscribeStep.WAIT_MODEL;
		var battery = (BatteryInfo) batteryProvider.invoke();
		// Proceeds at 15 percent or more, while charging, or when the percent is negative. For
		// example, 10 percent on battery gives WAIT_BATTERY, while 10 percent and charging
		// proceeds.
		if (battery.percent >= 15 || battery.charging || battery.percent < 0) {
			var queue = this.queue;
			var id = next.clipId;
			synchronized (queue) {
				queue.map.remove(id);
			}
			currentId = next.clipId;
			batteryLow = false;
			var store = this.store;
			// Read once here; every save and requeue for this clip is checked against it.
			int generation;
			synchronized (store) {
				generation = store.generation;
			}
			if (timeoutMillis <= 0L) done = DeviceTask.Companion.getNoOp0();
			else {
				// A watchdog thread enforces the timeout until it is stopped.
				var timedOut = new AtomicBoolean(false);
				var watchdog = new Thread(new MultiTask(timedOut, this, 7), "mh-transcribe-watch");
				watchdog.setDaemon(true);
				watchdog.start();
				// done runs in finally on every path out of the try; with no timeout it is a
				// no-op.
				done = new TaskAction(timedOut, watchdog, 5);
			}
			try {
				var audio = (byte[]) audioSource.invoke(next.clipId);
				if (audio == null) {
					activeIds.remove(next.clipId);
					return TranscribeStep.NO_AUDIO;
				}
				var outcome = transcribe(modelFile, audio);
				// Null means the engine could not be opened, was unloaded or stopped; if the
				// battery went low, the attempt is not counted against the clip.
				if (outcome == null) {
					if (!batteryLow) {
						if (recordFailure(next, generation)) return TranscribeStep.FAILED;
					}
					requeueIfCurrent(next, generation);
					return batteryLow ? TranscribeStep.WAIT_BATTERY : TranscribeStep.WAIT_MODEL;
				}
				// A rejected save is counted like a null outcome, and the clip is requeued with
				// retryPending set.
				if (!store.save(next.clipId, outcome, generation)) {
					if (recordFailure(next, generation)) return TranscribeStep.FAILED;
					requeueIfCurrent(next, generation);
					retryPending = true;
					return TranscribeStep.WAIT_BATTERY;
				}
				synchronized (retryCounts) {
					retryCounts.remove(next.clipId);
				}
				synchronized (failures) {
					failures.remove(next.clipId);
				}
				// remove reports whether the clip was still active, and that flag is passed to
				// notifyStatus.
				var notify = activeIds.remove(next.clipId);
				try {
					// A failed post is only logged, so the saved transcript stands.
					if (!stopped && resultSink != null) AudioTask.notifyStatus(next.clipId, outcome, notify);
				} catch (Throwable e) {
					ErrorLogger.INSTANCE.log("transcript post", e);
				}
				// A saved FAILED outcome still ends the clip, with its counts already cleared.
				return outcome.status == TranscriptStatus.FAILED ? TranscribeStep.FAILED : TranscribeStep.DONE;
			} catch (Throwable e) {
				int count;
				// For example, the third exception gives count 3, so the clip is not requeued and
				// the error propagates.
				synchronized (failures) {
					var prev = (Integer) failures.get(next.clipId);
					count = (prev == null ? 0 : prev) + 1;
				}
				synchronized (failures) {
					failures.put(next.clipId, count);
				}
				if (count < 3) requeueIfCurrent(next, generation);
				throw e;
			} finally {
				// Runs on every exit: it runs done, clears currentId, applies any pending unload
				// and notifies listeners.
				done.invoke();
				currentId = null;
				unloadIfIdle();
				notifyListeners();
			}
		} else return TranscribeStep.WAIT_BATTERY;
	}

	/**
	 * Maps the store's answer to an Outcome. A stored transcript gives FAILED or its text with a
	 * cut flag. A miss or pending entry gives PENDING when the clip is running, or when it is
	 * queued and a model is ready, and NONE otherwise. Any other lookup value throws.
	 */
	public final Outcome statusOf(String id) {
		Outcome outcome;
		var cached = store.load(id);
		if (cached instanceof SourceHolder) {
			var tr = ((SourceHolder) cached).transcript;
			outcome = tr.status == TranscriptStatus.FAILED ? Outcome.FAILED : new CutOutcome(tr.text, tr.status == TranscriptStatus.OK_CUT);
		} else if (cached.equals(TranscriptLookup.MISS) || cached.equals(TranscriptLookup.PENDING)) {
			if (Objects.equals(currentId, id)) outcome = Outcome.PENDING;
			else {
				boolean queued;
				var queue = this.queue;
				synchronized (queue) {
					queued = queue.map.containsKey(id);
				}
				if (queued) {
					outcome = modelProvider.invoke() == null ? Outcome.NONE : Outcome.PENDING;
				} else outcome = Outcome.NONE;
			}
		} else throw new NoWhenBranchMatchedException();
		return outcome;
	}

	/**
	 * Returns null, which the caller requeues, when the engine cannot be opened, was just built
	 * while an unload was requested, or raises AppError. A null decode, a null text, a dead engine
	 * or any other error gives an empty FAILED transcript.
	 */
	public final Transcript transcribe(File modelFile, byte[] audio) {
		var result = new Transcript(TranscriptStatus.FAILED, "");
		try {
			var e = engine;
			if (e == null) {
				SignalDecoder built = null;
				try {
					built = (SignalDecoder) engineFactory.invoke(modelFile);
				} catch (Throwable ex) {
					ErrorLogger.INSTANCE.log("engine open", ex);
				}
				if (built == null) {
					openFailures++;
					return null;
				}
				openFailures = 0;
				engine = built;
				e = built;
				if (unloadRequested) {
					unloadIfIdle();
					return null;
				}
			}
			// Decoded samples beyond 4,800,000 are cut off. For example, 5,000,000 samples decode
			// only the first 4,800,000 and the result is marked OK_CUT.
			var clip = (SignalData) decoder.invoke(audio, 300);
			if (clip == null) return result;
			var source = clip.samples;
			var trimmed = source;
			if (source.length > 4800000) {
				trimmed = Arrays.copyOf(source, 4800000);
			}
			var cut = clip.truncated || (clip.samples.length > trimmed.length);
			var text = e.decode(trimmed);
			if (text == null) return result;
			// Bracketed text is removed first, then the silence filter is applied against the
			// decoded samples.
			return new Transcript(cut ? TranscriptStatus.OK_CUT : TranscriptStatus.OK, CommonUtils.filterSilentPhrase(CommonUtils.stripBracketedText(text), trimmed));
		} catch (AppError engineStopped) {
			closeEngine();
			result = null;
		} catch (EngineException deadEngine) {
			ErrorLogger.INSTANCE.log("worker died", deadEngine);
			closeEngine();
		} catch (Throwable t) {
			ErrorLogger.INSTANCE.log("transcribe", t);
		}
		return result;
	}

	public TranscribeWorker(TranscriptCache store) {
		// Wires the default providers and a 15000 ms timeout and registers with the store through
		// a Callback. The daemon thread is started last so that it sees every field already set.
		this.store = store;
		this.audioSource = ProjectionFunction.BYTES_LOADER;
		this.modelProvider = DeviceTask.Companion.getReadyModelFile();
		this.engineFactory = ProjectionFunction.ENGINE_LOADER;
		this.decoder = AudioTask.DECODE_AUDIO;
		this.batteryProvider = DeviceTask.Companion.getBatteryInfo();
		this.clock = CurrentTimeMillisFunction.instance;
		this.timeoutMillis = 15000;
		this.activeIds = ConcurrentHashMap.newKeySet();
		store.callback = new Callback(4, this);
		var t = new Thread(new ActionRunnable(11, this), "mh-transcribe");
		t.setDaemon(true);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
}
