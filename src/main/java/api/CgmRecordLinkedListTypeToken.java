/*
 * Captures the generic type LinkedList<CGMRecord> at runtime so Gson can deserialize JSON into it.
 */
package api;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.cgm.CGMRecord;

import java.util.LinkedList;

class CgmRecordLinkedListTypeToken extends TypeToken<LinkedList<CGMRecord>> {
    public CgmRecordLinkedListTypeToken() {}
}
