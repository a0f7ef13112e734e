/*
 * Keeps a large set of scores, counts, times, histograms and score maps, and stores them in a file
 * with hand-written serialization. writeObject emits the fields in one fixed order and readObject
 * consumes them in exactly that order, so a field added, removed or moved must be changed at the
 * same spot in both. save and load call these two directly on this instance, and load sets loaded
 * only after a complete read, which isFresh combines with lastUpdateMillis. addValue,
 * removeOutliers and removeOutliersAll fill and trim the five maps held in each of mapsA and
 * mapsB.
 */
package app.insulin;

import app.database.CategoryCache;
import com.garrotix.utils.SerializableSparseArray;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persistent statistics data.
 * Holds several score maps, each a list of values keyed by index.
 */
public final class UsageStats implements Serializable {
	/**
	 * Not part of the stream; only load sets it, to false before reading and to true after a
	 * complete read.
	 */
	public boolean loaded = false;
	public long lastUpdateMillis = 0L;
	/**
	 * lastScore and lastCount are not in the stream, so load leaves them at whatever values this
	 * instance already holds.
	 */
	public float lastScore = 0;
	public int lastCount = 0;
	public float scoreA = 0;
	public long timeA = 0;
	public float scoreB = 0;
	public int countB = -1;
	public long timeB = 0;
	public float scoreC = 0;
	public long timeC = 0;
	public float scoreD = 0;
	public long timeD = 0;
	public float scoreE = 0;
	public int countE = -1;
	public long timeE = 0;
	public float scoreF = 0;
	public int countF = -1;
	public long timeF = 0;
	/**
	 * Saved as an empty string when null, and an empty string read back becomes null again, so an
	 * empty version cannot be kept as such.
	 */
	public String dataVersion = null;
	public int stateCount = 0;
	/**
	 * Each array field is replaced wholesale by the array read from the stream, so after load its
	 * length is whatever was saved, not necessarily five.
	 */
	public int []countsA = {0,0,0,0,0};
	public int []countsB = {0,0,0,0,0};
	public int []countsC = {0,0,0,0,0};
	public int []countsD = {0,0,0,0,0};
	public int []countsE = {0,0,0,0,0};
	public int []countsF = {0,0,0,0,0};
	public float []scoresA = {0,0,0,0,0};
	public float []scoresB = {0,0,0,0,0};
	public float []scoresC = {0,0,0,0,0};
	public float weightI = 0;
	public float weightJ = 0;
	public int []countsG = {0,0,0,0,0};
	public float []scoresD = {0,0,0,0,0};
	public float []scoresE = {0,0,0,0,0};
	public float []scoresF = {0,0,0,0,0};
	public float[]scoresG = {0,0,0,0,0};
	public float[]scoresI = {0,0,0,0,0};
	public int []countsH = {0,0,0,0,0};
	public float[]scoresJ = {0,0,0,0,0};
	public int[] countsI = {0,0,0,0,0};
	public float[]scoresK = {0,0,0,0,0};
	public int[] countsJ = {0,0,0,0,0};
	public float[]scoresL = {0,0,0,0,0};
	public int[] countsK = {0,0,0,0,0};
	public float[]scoresM = {0,0,0,0,0};
	public int[] countsL = {0,0,0,0,0};
	public float[]scoresN = {0,0,0,0,0};
	public int[] countsM = {0,0,0,0,0};
	public float[]scoresO = {0,0,0,0,0};
	public int[] countsN = {0,0,0,0,0};
	public float[]scoresP = {0,0,0,0,0};
	public float[]scoresQ = {0,0,0,0,0};
	public float[]scoresR = {0,0,0,0,0};
	/**
	 * maxScore, pendingItems and pendingCount are not written or read, so load keeps their current
	 * values on this instance.
	 */
	public float maxScore = 0;
	public final ArrayList<Float> pendingItems = new ArrayList<Float>();
	public int pendingCount = 0;
	public int[] countsO = {0,0,0,0,0};
	/**
	 * scoresH, threshold, calendar and weekScores are likewise left out of the stream.
	 */
	public final float []scoresH = {0,0,0,0,0};
	public float threshold = 0;
	public final Calendar calendar = Calendar.getInstance();
	public final float[] weekScores = { 0, 0, 0, 0, 0, 0, 0 };
	public final SerializableSparseArray histogramA = new SerializableSparseArray();
	public final SerializableSparseArray histogramB = new SerializableSparseArray();
	public final SerializableSparseArray histogramC = new SerializableSparseArray();
	public final SerializableSparseArray histogramD = new SerializableSparseArray();
	public final SerializableSparseArray histogramE = new SerializableSparseArray();
	public final SerializableSparseArray histogramF = new SerializableSparseArray();
	public final SerializableSparseArray histogramG = new SerializableSparseArray();
	public final SerializableSparseArray histogramH = new SerializableSparseArray();
	public final SerializableSparseArray histogramI = new SerializableSparseArray();
	/**
	 * Five raw HashMaps, each used as a map from an Integer key to a List of Float; readObject
	 * swaps in whatever object was stored for each slot.
	 */
	@SuppressWarnings("rawtypes")
	public final Object []mapsA = { new HashMap(), new HashMap(), new HashMap(), new HashMap(), new HashMap() };
	@SuppressWarnings("rawtypes")
	public final Object []mapsB = { new HashMap(), new HashMap(), new HashMap(), new HashMap(), new HashMap() };


	/**
	 * Appends score to the list under intakeTime, creating and storing an empty list first when
	 * the key is absent, so repeated keys collect their values in call order.
	 */
	public static void addValue(Map<Integer, List<Float>> map, int intakeTime, float score) {
		List<Float> existingScores = map.get(intakeTime);
		if (existingScores == null) {
			existingScores = new ArrayList<>();
			map.put(intakeTime, existingScores);
		}
		existingScores.add(score);
	}

	/**
	 * Drops, in place, every value farther than 1.5 sample standard deviations from the mean taken
	 * across all lists of the map; lists left empty stay in the map. Example with 1, 1, 1, 1, 20:
	 * mean 4.8, squared deviations sum to 288.8, divided by 4 gives 72.2, square root about 8.50,
	 * times 1.5 about 12.75, so the bounds are about -7.95 and 17.55 and only 20 is removed.
	 */
	public static void removeOutliers(Map<Integer, List<Float>> map) {
		float mean = 0; int n = 0;
		final float z = 1.5f;
		if (map == null) { return; }
		// The sum takes every value, but n counts only values above zero, and that n is both the
		// divisor of the mean and the base of the n - 1 below.
		for (List<Float> l : map.values()) {
			for (float f : l) {
				mean += f;
				n += (f > 0) ? 1 : 0;
			}
		}
		// When no value is positive, mean and n fall back to zero, so the mean used below is 0
		// rather than the raw sum.
		Object[] oM = {0f, 0};
		if (n > 0) {
			mean /= (float)n;
			oM[0] = mean;
			oM[1] = n;
		}
		mean = (float)oM[0];
		n = (int)oM[1];

		float std = 0;
		for (List<Float> scores : map.values()) {
				for (Float temp : scores) {
				float x = temp - mean;
				std += x * x;
			}
		}
		// With one or no positive values the spread is zero, so only values exactly equal to the
		// mean survive.
		if (n > 1) {
			std /= (n - 1);
		} else {
			std = 0;
		}
		std = (float)Math.sqrt(std) * z;
		// clean input to drop outliers:
		float min = mean - std;
		float max = mean + std;
		for (List<Float> scores : map.values()) {
			int i = 0;
			// The index advances only when the value is kept, because remove shifts the next value
			// into the current slot.
			while (i < scores.size()) {
				float x = scores.get(i);
				if (x > max || x < min) {
					scores.remove(i);
				} else {
					i++;
				}
			}
		}
	}

	/**
	 * isTarget picks mapsB, otherwise mapsA; each slot is cast unchecked, and a slot holding null
	 * is skipped by the null check in removeOutliers.
	 */
	@SuppressWarnings("unchecked")
	public final void removeOutliersAll(boolean isTarget) {
		for (int i = 0; i < 5; i++) {
			if (isTarget) {
				UsageStats.removeOutliers((Map<Integer, List<Float>>) mapsB[i]);
			} else {
				UsageStats.removeOutliers((Map<Integer, List<Float>>) mapsA[i]);
			}
		}
	}

	/**
	 * Reads size objects and stores them at indices 0 to size - 1 in order; the stream must hold
	 * exactly these float arrays at this point, as writeFloatHistograms wrote them.
	 */
	public static void readFloatHistograms(ObjectInputStream in, SerializableSparseArray f, int size) throws IOException, ClassNotFoundException {
		float []b;
		for (int i = 0; i < size; ++i) {
			b = (float []) in.readObject();
			f.put(i, b);
		}
	}

	/**
	 * Same as the float reader, but each object is cast to an int array.
	 */
	public static void readIntHistograms(ObjectInputStream in, SerializableSparseArray f, int size) throws IOException, ClassNotFoundException {
		int []b;
		for (int i = 0; i < size; ++i) {
			b = (int []) in.readObject();
			f.put(i, b);
		}
	}

	/**
	 * Writes the entry for each index 0 to size - 1 in order, so the reader rebuilds positions
	 * from order alone, with no keys in the stream.
	 */
	public static void writeFloatHistograms(ObjectOutputStream o, SerializableSparseArray f, int size) throws IOException {
		for (int i = 0; i < size; ++i) {
			o.writeObject((float []) f.get(i, null));
		}
	}

	public static void writeIntHistograms(ObjectOutputStream o, SerializableSparseArray f, int size) throws IOException {
		for (int i = 0; i < size; ++i) {
			o.writeObject((int []) f.get(i, null));
		}
	}

	/**
	 * The readObject method is used during deserialization to customize the process of reading an object from a stream.
	 *
	 * @param o the object input stream
	 * @throws IOException if an I/O error occurs while reading from the object
	 * @throws ClassNotFoundException if the class of the object cannot be found
	 */
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
		// Must read the same sequence of types that writeObject writes; one field read with the
		// wrong type or in the wrong place shifts every later field.
		lastUpdateMillis = o.readLong();
		scoreA = o.readFloat();
		timeA = o.readLong();
		scoreB = o.readFloat();
		countB = o.readInt();
		timeB = o.readLong();
		scoreC = o.readFloat();
		timeC = o.readLong();
		scoreD = o.readFloat();
		timeD = o.readLong();
		scoreE = o.readFloat();
		countE = o.readInt();
		timeE = o.readLong();
		scoreF = o.readFloat();
		countF = o.readInt();
		timeF = o.readLong();
		dataVersion = o.readUTF();
		if (dataVersion.isEmpty()) {
			dataVersion = null;
		}
		stateCount = o.readInt();
		countsA = (int[])o.readObject();
		countsB = (int[])o.readObject();
		countsC = (int[])o.readObject();
		countsD = (int[])o.readObject();
		countsE = (int[])o.readObject();
		countsF = (int[])o.readObject();
		scoresA = (float[])o.readObject();
		scoresB = (float[])o.readObject();
		scoresC = (float[])o.readObject();
		weightI = o.readFloat();
		weightJ = o.readFloat();
		countsG = (int[])o.readObject();
		scoresD = (float[])o.readObject();
		scoresE = (float[])o.readObject();
		scoresF = (float[])o.readObject();
		scoresG = (float[])o.readObject();
		scoresI = (float[])o.readObject();
		countsH = (int[])o.readObject();
		scoresJ = (float[])o.readObject();
		countsI = (int[])o.readObject();
		scoresK = (float[])o.readObject();
		countsJ = (int[])o.readObject();
		scoresL = (float[])o.readObject();
		countsK = (int[])o.readObject();
		scoresM = (float[])o.readObject();
		countsL = (int[])o.readObject();
		scoresN = (float[])o.readObject();
		countsM = (int[])o.readObject();
		scoresO = (float[])o.readObject();
		countsN = (int[])o.readObject();
		scoresP = (float[])o.readObject();
		scoresQ = (float[])o.readObject();
		scoresR = (float[])o.readObject();
		countsO = (int[])o.readObject();
		// The histogram count comes from the current category name list, so a file saved while
		// that list had another length is misread from here on.
		final String cName[] = CategoryCache.defaultCategoryNames;
		int hCount = cName.length;
		readIntHistograms(o, histogramA, hCount);
		readIntHistograms(o, histogramB, cName.length);
		readIntHistograms(o, histogramC, cName.length);
		readIntHistograms(o, histogramD, cName.length);
		readIntHistograms(o, histogramE, cName.length);
		readIntHistograms(o, histogramF, cName.length);
		readFloatHistograms(o, histogramG, cName.length);
		readFloatHistograms(o, histogramH, cName.length);
		readFloatHistograms(o, histogramI, cName.length);

		// mapsA and mapsB are read interleaved per slot, matching the write loop.
		for (int i = 0; i < 5; i++) {
			mapsA[i] = o.readObject();
			mapsB[i] = o.readObject();
		}

	}

	/**
	 * The writeObject method is used during serialization to customize the process of writing an object to a stream.
	 *
	 * @param o the object output stream
	 * @throws IOException if an I/O error occurs while writing to the object
	 */
	private void writeObject(final ObjectOutputStream o) throws IOException {
		// This write order is the file format; keep it in step with readObject.
		o.writeLong(lastUpdateMillis);
		o.writeFloat(scoreA);
		o.writeLong(timeA);
		o.writeFloat(scoreB);
		o.writeInt(countB);
		o.writeLong(timeB);
		o.writeFloat(scoreC);
		o.writeLong(timeC);
		o.writeFloat(scoreD);
		o.writeLong(timeD);
		o.writeFloat(scoreE);
		o.writeInt(countE);
		o.writeLong(timeE);
		o.writeFloat(scoreF);
		o.writeInt(countF);
		o.writeLong(timeF);
		// writeUTF cannot take null, so null is written as an empty string.
		o.writeUTF((dataVersion == null) ? "" : dataVersion);
		o.writeInt(stateCount);
		o.writeObject(countsA);
		o.writeObject(countsB);
		o.writeObject(countsC);
		o.writeObject(countsD);
		o.writeObject(countsE);
		o.writeObject(countsF);
		o.writeObject(scoresA);
		o.writeObject(scoresB);
		o.writeObject(scoresC);
		o.writeFloat(weightI);
		o.writeFloat(weightJ);
		o.writeObject(countsG);
		o.writeObject(scoresD);
		o.writeObject(scoresE);
		o.writeObject(scoresF);
		o.writeObject(scoresG);
		o.writeObject(scoresI);
		o.writeObject(countsH);
		o.writeObject(scoresJ);
		o.writeObject(countsI);
		o.writeObject(scoresK);
		o.writeObject(countsJ);
		o.writeObject(scoresL);
		o.writeObject(countsK);
		o.writeObject(scoresM);
		o.writeObject(countsL);
		o.writeObject(scoresN);
		o.writeObject(countsM);
		o.writeObject(scoresO);
		o.writeObject(countsN);
		o.writeObject(scoresP);
		o.writeObject(scoresQ);
		o.writeObject(scoresR);
		o.writeObject(countsO);
		final String cName[] = CategoryCache.defaultCategoryNames;
		int hCount = cName.length;
		writeIntHistograms(o, histogramA, hCount);
		writeIntHistograms(o, histogramB, cName.length);
		writeIntHistograms(o, histogramC, cName.length);
		writeIntHistograms(o, histogramD, cName.length);
		writeIntHistograms(o, histogramE, cName.length);
		writeIntHistograms(o, histogramF, cName.length);
		writeFloatHistograms(o, histogramG, cName.length);
		writeFloatHistograms(o, histogramH, cName.length);
		writeFloatHistograms(o, histogramI, cName.length);

		for (int i = 0; i < 5; i++) {
			o.writeObject(mapsA[i]);
			o.writeObject(mapsB[i]);
		}
	}

	/**
	 * MILLIS_IN_DAY is 86,400,000, which fits in an int. Data counts as fresh only if load
	 * succeeded and less than that has passed since lastUpdateMillis: 23 hours after it is fresh,
	 * 25 hours after it is not.
	 */
	public final boolean isFresh() {
		final long MILLIS_IN_DAY = 60 * 60 * 1000 * 24;
		return (loaded && (System.currentTimeMillis() - lastUpdateMillis) < MILLIS_IN_DAY);
	}

	/**
	 * Loads the UsageStats data from the specified file path.
	 *
	 * @param path the file path from which to load the data
	 */
	public final void load(String path) {
		ObjectInputStream in = null;
		FileInputStream fin = null;
		try {
			// Reset first so any failure leaves loaded false; fields already read before the
			// failure keep their new values.
			loaded = false;
			fin = new FileInputStream(path);
			in = new ObjectInputStream(fin);
			// Called directly on this instance, so no new object is created and fields outside the
			// stream keep their current values.
			readObject(in);
			loaded = true;
		} catch (Exception ex) {
			// stays not loaded
		} finally {
			try {
				// Closing the object stream also closes the file stream beneath it; the file
				// stream is closed on its own only when the object stream was never built.
				if (in != null) {
					in.close();
				} else if (fin != null) {
					fin.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Saves the UsageStats data to the specified file path.
	 *
	 * @param path the file path to which to save the data
	 */
	public final void save(String path) {
		ObjectOutputStream out = null;
		try {
			// The stream gets its header and then only the fields from writeObject, with no class
			// descriptor for UsageStats, which is why load calls readObject directly. Errors are
			// only printed, so callers cannot tell that a save failed.
			out = new ObjectOutputStream(new FileOutputStream(path));
			writeObject(out);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

}
