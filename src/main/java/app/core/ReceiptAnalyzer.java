/*
 * Turns one conversation's decoded records into a TranscriptionState in a single analyze call. A
 * first pass sorts tr records into receipts, vtx records into transport votes, and the caller's
 * own trq records into newest-request timestamps. Later passes group receipts by the ref|pid key
 * to pick a winner, the newest repeat time and the last repeat sequence. Votes gate receipts from
 * any sender other than p: such a receipt is dropped when the votes sequenced before it favour
 * host. All helpers are static and keep no state between calls.
 */
package app.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.json.JSONObject;

/**
 * Reduces one conversation's stored tr / trq / vtx records to the winning receipt
 * per key, the still-awaited requests and the preferred transport.
 */
public final class ReceiptAnalyzer {
    /* Accepted values of the "st" field of stored receipts. */
    public static final Set validStatuses = SetsKt.setOf(new String[] { "ok", "cut", "fail" });

    /* A record without a sequence sorts last. */
    public static final long timeOf(TranscriptReceipt tx) {
        // A null sequence ranks after every sequenced record; for example, sequences 4, null and 2
        // rank as 4, MAX_VALUE and 2.
        Long seq = tx.sequence;
        return seq != null ? seq : Long.MAX_VALUE;
    }

    public static Outcome resultOf(TranscriptReceipt tx) {
        String st = tx.status;
        // Only "fail" yields the shared FAILED outcome. Any other status gives a CutOutcome
        // carrying the text, flagged as cut only for "cut".
        if (Intrinsics.areEqual(st, "fail")) return Outcome.FAILED;
        boolean cut = Intrinsics.areEqual(st, "cut");
        String txt = tx.text;
        return new CutOutcome(txt, cut);
    }

    /** Identity of one receipt slot inside one conversation. Used as the map key. */
    public static String keyOf(String ref, String pid) {
        // For example, ref a1 and pid p2 give the key a1|p2.
        Intrinsics.checkNotNullParameter(ref, "ref");
        Intrinsics.checkNotNullParameter(pid, "pid");
        return ref + "|" + pid;
    }

    /**
     * Analysis over stored-stream records of one conversation. Requests from
     * {@code self} that are older than ten minutes or already answered are not
     * reported as awaited.
     */
    public static TranscriptionState analyze(ArrayList items, String self, long now, Set optimistic) {
        // Records are read in list order and must be DecRecord instances. optimistic holds record
        // ids whose trq records are ignored.
        Intrinsics.checkNotNullParameter(optimistic, "optimistic");
        ArrayList txs = new ArrayList();
        ArrayList votes = new ArrayList();
        HashMap requests = new HashMap();     // key -> newest trq "ts"
        HashMap requestSequences = new HashMap<>(); // key -> sequence of the newest trq
        for (DecRecord it : (ArrayList<DecRecord>) items) {
            String kind = it.kind;
            int kindHash = kind.hashCode();
            JSONObject payload = it.payload;
            // Dispatches on kind.hashCode, and each branch confirms the literal with equals, so a
            // kind that only shares a hash is skipped. Any other kind is ignored.
            if (kindHash != 3710) {
                Long sequence = it.sequence;
                String author = it.author;
                if (kindHash != 115123) {
                    if (kindHash == 117114 && kind.equals("vtx")) {
                        HostVote vote = null;
                        // A vote counts only when it comes from author p, has a sequence, and has
                        // a tx value of exactly host or none; anything else is dropped.
                        if (Intrinsics.areEqual(kind, "vtx")
                                && Intrinsics.areEqual(author, "p")
                                && sequence != null) {
                            String txOpt = MessageFormatter.optString("tx", payload);
                            String tx = txOpt != null
                                    ? ((txOpt.equals("host") || txOpt.equals("none")) ? txOpt : null)
                                    : null;
                            if (tx != null)
                                vote = new HostVote(tx, sequence, author);
                        }
                        if (vote != null) votes.add(vote);
                    }
                } else if (kind.equals("trq")) {
                    // Only the caller's own requests count, and ids in optimistic are skipped. A
                    // request needs a non-empty ref, a non-empty pid and a ts.
                    if (Intrinsics.areEqual(author, self) && !optimistic.contains(it.id)) {
                        String ref = MessageFormatter.optString("ref", payload);
                        String pid = MessageFormatter.optString("pid", payload);
                        Long optLong = MessageFormatter.optLong("ts", payload);
                        if (ref != null && ref.length() != 0 && pid != null
                                && pid.length() != 0 && optLong != null) {
                            String key = ReceiptAnalyzer.keyOf(ref, pid);
                            // Without a stored value the comparison starts from Long.MIN_VALUE, so
                            // any ts above that is kept for a new key.
                            Number newest = (Long) requests.get(key);
                            long cur = newest != null ? newest.longValue() : Long.MIN_VALUE;
                            // The largest ts per key wins, an equal ts keeps the earlier one, and
                            // the sequence is recorded only when the record has one.
                            if (cur < optLong) {
                                requests.put(key, optLong);
                                if (sequence != null)
                                    requestSequences.put(key, sequence.longValue());
                            }
                        }
                    }
                }
            } else if (kind.equals("tr")) {
                TranscriptReceipt tx = null;
                if (Intrinsics.areEqual(kind, "tr")) {
                    // A receipt needs a non-empty ref, a non-empty pid and a status from
                    // validStatuses. Empty strings are turned into null so that one test rejects
                    // both missing and empty values.
                    String ref = MessageFormatter.optString("ref", payload);
                    if (ref != null)
                      ref = ref.length() > 0 ? ref : null;
                    if (ref != null) {
                        String pid = MessageFormatter.optString("pid", payload);
                        if (pid != null)
                          pid = pid.length() > 0 ? pid : null;
                        if (pid != null) {
                            String st = MessageFormatter.optString("st", payload);
                            if (st != null)
                                st = validStatuses.contains(st) ? st : null;
                            if (st != null) {
                                // A missing or non-string text becomes empty and is cut to 20,000
                                // characters. A missing eng becomes empty, a missing at becomes 0,
                                // and again sets the repeat flag.
                                Object textOpt = payload.opt("text");
                                String text = textOpt instanceof String ? (String) textOpt : null;
                                if (text == null) text = "";
                                String eng = MessageFormatter.optString("eng", payload);
                                Long at = MessageFormatter.optLong("at", payload);
                                tx = new TranscriptReceipt(ref, pid, st,
                                        StringsKt.take(text, 20000),
                                        eng == null ? "" : eng,
                                        at != null ? at.longValue() : 0L,
                                        payload.optBoolean("again"),
                                        it.sequence, it.author);
                            }
                        }
                    }
                }
                if (tx != null) txs.add(tx);
            }
        }

        /* Winning receipt per key: receipts not from "p" are skipped while the
           vote before them is "host"; non-failed receipts with text are preferred. */
        Map winners = new LinkedHashMap();
        // LinkedHashMap keeps keys in first-seen order, so winners lists keys in the order their
        // first receipt appeared.
        LinkedHashMap receiptsByKey = new LinkedHashMap();
        // Grouping keeps each key's receipts in record order until they are sorted.
        for (TranscriptReceipt txi : (Iterable<TranscriptReceipt>) txs) {
            String k = ReceiptAnalyzer.keyOf(txi.ref, txi.pid);
            List list = (List) receiptsByKey.get(k);
            if (list == null) {
                list = new ArrayList();
                receiptsByKey.put(k, list);
            }
            list.add(txi);
        }
        for (Map.Entry group : (Set<Map.Entry>) receiptsByKey.entrySet()) {
            List trs = (List) group.getValue();
            Intrinsics.checkNotNullParameter(trs, "trs");
            TranscriptReceipt best = null;
            if (!trs.isEmpty()) {
                // KeyComparator(13) fixes the order of the group before filtering, so "last" and
                // "first" below refer to that order.
                Iterable sorted = CollectionsKt.sortedWith(trs, new KeyComparator(13));
                ArrayList filtered = new ArrayList();

                for (TranscriptReceipt tx : (Iterable<TranscriptReceipt>) sorted) {
                    if (Intrinsics.areEqual(tx.sender, "p")) {
                        filtered.add(tx);
                        continue;
                    }
                    // Only votes sequenced strictly before the receipt are considered; a receipt
                    // without a sequence sees every vote. For example, votes of host at 3 and none
                    // at 8 leave a receipt at 5 seeing only host, so it is dropped, while a
                    // receipt at 10 sees none at 8 and is kept.
                    ArrayList votesBefore = new ArrayList();
                    for (HostVote v : (Iterable<HostVote>) votes) {
                        Long receiptSeq = tx.sequence;
                        if (receiptSeq != null) {
                            Long voteSequence = v.sequence;
                            // Votes are built only with a sequence, so this MIN_VALUE fallback is
                            // not taken for them.
                            long voteSeq = voteSequence != null ? voteSequence.longValue() : Long.MIN_VALUE;
                            if (voteSeq >= receiptSeq) continue;
                        }
                        votesBefore.add(v);
                    }
                    if (!preferredTransport(votesBefore).equals("host"))
                      filtered.add(tx);
                }
                // Failed receipts and receipts whose text is blank after trimming are set aside
                // when at least one other receipt remains. If none remains, the host-filtered list
                // is used as it is.
                ArrayList visible = new ArrayList();
                for (TranscriptReceipt tx : (Iterable<TranscriptReceipt>) filtered) {
                    if (!Intrinsics.areEqual(tx.status, "fail") && StringsKt.trim(tx.text).toString().length() > 0)
                      visible.add(tx);
                }
                if (!visible.isEmpty()) {
                    filtered = visible;
                }

                // The last repeatable receipt; otherwise the last one.
                ListIterator iter = filtered.listIterator(filtered.size());
                while (true) {
                    // Walks backward from the end to find the last repeatable receipt in that
                    // order.
                    if (!iter.hasPrevious()) {
                        best = null;
                        break;
                    }
                    TranscriptReceipt candidate = (TranscriptReceipt) iter.previous();
                    if (candidate.repeat) {
                        best = candidate;
                        break;
                    }
                }
                // With no repeatable receipt, the first element of filtered is chosen; an empty
                // filtered list gives no winner for that key.
                if (best == null) {
                    best = (TranscriptReceipt) CollectionsKt.firstOrNull(filtered);
                }
            }
            if (best != null) winners.put(group.getKey(), best);
        }

        /* Newest timestamp of a repeatable receipt per key. */
        ArrayList repeats = new ArrayList();
        // Only repeatable receipts count here, and the host-vote filter is not applied.
        for (Object it : txs) if (((TranscriptReceipt) it).repeat) repeats.add(it);
        LinkedHashMap repeatsByKey = new LinkedHashMap();
        for (Object it : repeats) {
            TranscriptReceipt tx = (TranscriptReceipt) it;
            String key = ReceiptAnalyzer.keyOf(tx.ref, tx.pid);
            List list = (List) repeatsByKey.get(key);
            if (list == null) {
                list = new ArrayList();
                repeatsByKey.put(key, list);
            }
            list.add(it);
        }
        LinkedHashMap latestRepeatAt = new LinkedHashMap<>(MapsKt.mapCapacity(repeatsByKey.size()));
        for (Map.Entry group : (Set<Map.Entry>) repeatsByKey.entrySet()) {
            Iterator records = ((Iterable) group.getValue()).iterator();
            if (!records.hasNext()) {
                // A key is added only together with its first record, so every group holds at
                // least one receipt and this throw is not reached for these groups.
                throw new NoSuchElementException();
            }
            // For example, timestamps 300, 900 and 600 give 900.
            long latest = ((TranscriptReceipt) records.next()).timestamp;
            while (records.hasNext()) {
                long at = ((TranscriptReceipt) records.next()).timestamp;
                if (latest < at) {
                    latest = at;
                }
            }
            latestRepeatAt.put(group.getKey(), latest);
        }

        /* Sequence of the last repeatable, sequenced receipt per key. */
        HashMap repeatAnsweredAt = new HashMap();
        LinkedHashMap allByKey = new LinkedHashMap();
        for (TranscriptReceipt tx : (Iterable<TranscriptReceipt>) txs) {
            String key = ReceiptAnalyzer.keyOf(tx.ref, tx.pid);
            List list = (List) allByKey.get(key);
            if (list == null) {
                list = new ArrayList();
                allByKey.put(key, list);
            }
            list.add(tx);
        }
        for (Map.Entry group : (Set<Map.Entry>) allByKey.entrySet()) {
            // This pass uses KeyComparator(12) and the same host-vote filter but no text check. It
            // keeps only receipts that are both repeatable and sequenced.
            Iterable itemsOrderedBySequence = CollectionsKt.sortedWith((List) group.getValue(),
                new KeyComparator(12));
            ArrayList seqFiltered = new ArrayList();

            for (TranscriptReceipt tx : (Iterable<TranscriptReceipt>) itemsOrderedBySequence) {
                if (Intrinsics.areEqual(tx.sender, "p")) {
                    seqFiltered.add(tx);
                    continue;
                }

                ArrayList votesBefore = new ArrayList();
                for (HostVote v : (Iterable<HostVote>) votes) {
                    Long receiptSeq = tx.sequence;
                    if (receiptSeq != null) {
                        Long voteSequence = v.sequence;
                        long voteSeq = voteSequence != null ? voteSequence.longValue() : Long.MIN_VALUE;
                        if (voteSeq >= receiptSeq) continue;
                    }
                    votesBefore.add(v);
                }
                if (!preferredTransport(votesBefore).equals("host"))
                  seqFiltered.add(tx);
            }

            TranscriptReceipt best;
            ListIterator iter = seqFiltered.listIterator(seqFiltered.size());
            while (true) {
                if (!iter.hasPrevious()) {
                    best = null;
                    break;
                }
                TranscriptReceipt candidate = (TranscriptReceipt) iter.previous();
                if (candidate.repeat) {
                    if (candidate.sequence != null) {
                        best = candidate;
                        break;
                    }
                }
            }
            TranscriptReceipt tx = best;
            if (tx != null) {
                Long sequence = tx.sequence;
                if (sequence != null) {
                    // Keys without such a receipt get no entry, which sends the awaited check
                    // below to the timestamp comparison.
                    repeatAnsweredAt.put(group.getKey(), sequence.longValue());
                }
            }
        }

        /* Own requests still awaited: newer than ten minutes and not answered. */
        Map awaited = new LinkedHashMap();
        // Only keys from the caller's own counted requests can appear in awaited, each with its
        // newest ts as the value.
        for (Map.Entry request : (Set<Map.Entry>) requests.entrySet()) {
            String key = (String) request.getKey();
            long ts = ((Number) request.getValue()).longValue();

            Long requestSeq = (Long) requestSequences.get(key), repliedAt = (Long) repeatAnsweredAt.get(key);
            boolean serviced;
            // With both sequences known, the reply must be strictly later: a request at sequence
            // 40 is serviced by a reply at 42 but not by one at 40. Otherwise a repeat receipt
            // whose timestamp is at least ts counts, and with no repeat receipt the request is
            // unserviced.
            if (requestSeq != null && repliedAt != null) {
                serviced = repliedAt.longValue() > requestSeq.longValue();
            } else {
                Long latest = (Long) latestRepeatAt.get(key);
                serviced = (latest != null ? latest.longValue() : Long.MIN_VALUE) >= ts;
            }
            // For example, with now 1,000,000 and ts 500,000 the gap is 500,000, which is under
            // 600,000, so an unserviced request is still awaited. A ts ahead of now gives a
            // negative gap and also passes.
            if (now - ts < 600000L && !serviced)
              awaited.put(request.getKey(), request.getValue());
        }
        // The overall transport is taken from every vote, not only from the votes before some
        // receipt.
        return new TranscriptionState(preferredTransport(votes), winners, awaited, repeatAnsweredAt);
    }

    /** The vote with the highest sequence wins (the first one on a tie); "none" without one. */
    public static String preferredTransport(ArrayList votes) {
        // For example, votes of host at 5, none at 9 and host at 9 give none, because the second 9
        // is not strictly greater than the first. An empty list gives none.
        HostVote lastVote = null;
        for (HostVote v : (Iterable<HostVote>) votes) {
            Long seq = v.sequence;
            long rank = seq != null ? seq.longValue() : Long.MIN_VALUE;
            Long bestRank = null;
            if (lastVote != null) {
                Long bestSeq = lastVote.sequence;
                bestRank = bestSeq != null ? bestSeq.longValue() : Long.MIN_VALUE;
            }
            if (lastVote == null || rank > bestRank.longValue())
              lastVote = v;
        }
        String txId = lastVote != null ? lastVote.txId : null;
        return txId != null ? txId : "none";
    }
}
