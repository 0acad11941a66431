/*
 * Harvests records from an OAI-PMH server and yields each record's metadata as its own DOM
 * document. The constructor splits its parameter string into a base URL, a metadata format,
 * optional from and until dates, and set names. It uses a whole-repository iterator when no sets
 * are given and a per-set iterator otherwise. Both iterators rely on RecordListIterator to page
 * through results, and server failures surface as the unchecked OaiRuntimeException.
 */
package eu.quavaza.transform.task.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import se.kb.oai.OAIException;
import se.kb.oai.pmh.OaiPmhServer;
import se.kb.oai.pmh.Record;
import se.kb.oai.pmh.RecordsList;
import se.kb.oai.pmh.ResumptionToken;
import se.kb.oai.pmh.Set;

public class OaiInputTask extends InputTask {

    public OaiInputTask(String params) throws ParserConfigurationException, OAIException {
        // Example: url::oai_dc::from-date:X::setA gives format oai_dc, from X and the single set
        // setA. Items after the second are matched by prefix, not by position, and a missing
        // second item leaves format null.
        List<String> paramsList = Arrays.asList(params.split(paramSeparator));
        String baseUrl = paramsList.get(0);
        String format = null;
        List<String> sets = new ArrayList<String>();
        String  from = null;
        String until = null;

        try {
            format = paramsList.get(1);
        } catch (IndexOutOfBoundsException e) {}
        for (int i = 2; i < paramsList.size(); i++) {
            String param = paramsList.get(i);
            if (param.startsWith("from-date:")) {
                from = param.substring("from-date:".length());
            } else if (param.startsWith("until-date:")) {
                until = param.substring("until-date:".length());
            } else {
                sets.add(param);
            }
        }

        if (sets.isEmpty()) {
            i = new FullOaiInputTaskIterator(baseUrl, format, from, until);
        } else {
            i = new SetOaiInputTaskIterator(baseUrl, format, from, until, sets);
        }
    }

    /**
     * Walks the chosen sets one after another, opening a new record list for each set. Unlike the
     * full iterator, it tags each document with its record's identifier.
     */
    private class SetOaiInputTaskIterator implements Iterator<Document> {
        private final OaiPmhServer oaiServer;
        private final String format;
        private final String from;
        private final String until;
        private final List<String> sets = new ArrayList<String>();
        private final Iterator<String> setIter;
        private RecordListIterator recordIter = null;
        
        public SetOaiInputTaskIterator(String url, String metadataPrefix, String fromDate, String untilDate, List<String> setList) throws ParserConfigurationException, OAIException {
            oaiServer = new OaiPmhServer(url);
            format = metadataPrefix;
            from = fromDate;
            until = untilDate;
            
            // A lone * means every set the server lists, and that list is fetched once, here.
            if (setList.size() == 1 && setList.get(0).equals("*")) {
                for (Set set: oaiServer.listSets().asList()) {
                    sets.add(set.getSpec());
                }
            } else {
                sets.addAll(setList);
            }
            setIter = sets.iterator();
        }

        /**
         * Returns true whenever another set existed, even if that set is empty. An error message
         * containing "empty list" or "no records match" is treated as an empty set, which leaves
         * recordIter null so that callers keep looping.
         */
        private boolean getNextSet() {
            if (setIter.hasNext()) {
                String set = setIter.next();
                RecordsList records;
                try {
                    records = oaiServer.listRecords(format, from, until, set);
                } catch (OAIException e) {
                    if (e.getMessage().contains("empty list") || e.getMessage().contains("no records match") ) {
                        recordIter = null;
                        return true;
                    }
                    throw new OaiRuntimeException("Problem listing records from server : "+oaiServer.getBaseUrl()+
                            " ; format : "+format+
                            " ; set : "+set+
                            " ; from : "+from+
                            " ; until : "+until, e);
                }
                recordIter = new RecordListIterator(oaiServer, records);
                return true;
            }
            return false;
         }
        
        /**
         * Skips empty and exhausted sets until one has a record or none remain; the null check
         * covers the case where the last set was empty.
         */
        @Override
        public boolean hasNext() {
            while ((recordIter == null || !recordIter.hasNext()) && getNextSet());
            
            return recordIter != null && recordIter.hasNext();
        }

        @Override
        public Document next() {
            Record r = null;
            // next does not rely on a prior hasNext call: it moves to further sets itself and
            // rethrows NoSuchElementException only after the last set.
            while (r == null) {
                try {
                    r = recordIter.next();
                } catch (NoSuchElementException e) {
                    if (!getNextSet()) {
                        throw e;
                    }
                }
            }
            
            Document doc = db.newDocument();
            try {
                doc.appendChild(doc.importNode(r.getMetadata(), true));
                // Stores the record's identifier as user data on the document under
                // ORIGINAL_NAME_DATA_KEY.
                doc.setUserData(ORIGINAL_NAME_DATA_KEY, r.getHeader().getIdentifier(), null);
                return doc;  
            } catch(NullPointerException e) {
                System.out.println("Null document, getting next");
                return next();
            }
        }

        @Override
        public void remove() {}
    }

    /**
     * Reads the whole repository as one record list with no set filter. Its documents carry no
     * identifier, and remove throws instead of being ignored.
     */
    private class FullOaiInputTaskIterator implements Iterator<Document> {
        private final RecordListIterator recordIter;
        
        public FullOaiInputTaskIterator(String url, String metadataPrefix, String from, String until) throws OAIException, ParserConfigurationException {
            OaiPmhServer oaiServer = new OaiPmhServer(url);
            recordIter = new RecordListIterator(oaiServer, oaiServer.listRecords(metadataPrefix, from, until, null));
        }

        @Override
        public boolean hasNext() {
            return recordIter.hasNext();
        }

        @Override
        public Document next() {
            Record r = recordIter.next();
            Document doc = db.newDocument();
            
            // importNode with deep set to true copies the metadata tree, because DOM does not
            // allow appending a node that belongs to another document.
            doc.appendChild(doc.importNode(r.getMetadata(), true));
            return doc;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Flattens the paged OAI record lists into one stream by following resumption tokens. Each
     * page is fetched only when the previous one runs out. Records without metadata, such as
     * deleted ones, are left out, so hasNext promises only records that give a document.
     */
    private class RecordListIterator implements Iterator<Record> {
        private final OaiPmhServer server;
        private RecordsList records = null;
        private Iterator<Record> recordIter = null;
        
        public RecordListIterator(OaiPmhServer oaiServer, RecordsList recordsList) {
            server = oaiServer;
            records = recordsList;
            recordIter = withMetadata(records);
        }

        /**
         * A page whose records all lack metadata yields an empty iterator, which hasNext and next
         * treat as a signal to fetch the next page.
         */
        private Iterator<Record> withMetadata(RecordsList page) {
            return page.asList().stream().filter(r -> r.getMetadata() != null).iterator();
        }

        /**
         * A missing resumption token marks the end of the list, so this returns false. Otherwise
         * it replaces both the page and its iterator. OAIException is wrapped because Iterator
         * methods cannot throw checked exceptions.
         */
        private boolean followResToken() {
            ResumptionToken rt = records.getResumptionToken();
            if (rt != null) {
                try {
                    records = server.listRecords(rt);
                } catch (OAIException e) {
                    throw new OaiRuntimeException("Problem following resumption token : "+rt.getId(), e);
                }
                recordIter = withMetadata(records);
                return true;
            }
            return false;        
        }

        /**
         * Keeps fetching pages while the current one yields nothing, so a run of fully filtered
         * pages does not end iteration early.
         */
        @Override
        public boolean hasNext() {
            while (!recordIter.hasNext() && followResToken());
            
            return recordIter.hasNext();
        }

        @Override
        public Record next() {
            Record r = null;
            while (r == null) {
                try {
                    r = recordIter.next();
                } catch (NoSuchElementException e) {
                    if (!followResToken()) {
                        throw e;
                    }
                }
            }
            return r;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Unchecked wrapper that lets server errors escape Iterator methods while keeping the
     * OAIException as the cause.
     */
    private class OaiRuntimeException extends RuntimeException {
        private static final long serialVersionUID = 7911289724487492024L;

        public OaiRuntimeException(String message, Throwable cause) {
            super(message, cause);
        }
        
    }
}
