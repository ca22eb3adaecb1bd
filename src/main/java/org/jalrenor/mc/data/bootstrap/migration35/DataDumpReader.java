/*
 * Reads a gzip-compressed tar archive and parses two JSON array entries, one of buckets and one of
 * managed licenses, into a DataDump. Entries may be named with or without a leading "./". Any
 * other entry is logged and skipped. The read fails with InvalidDataDumpException when either
 * entry is missing or is not valid JSON.
 */
package org.jalrenor.mc.data.bootstrap.migration35;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Read data from the Mission Control 3.5 data dump
 */
@Slf4j
class DataDumpReader {
    private static final String MANAGED_LICENSES_JSON = "managed-licenses.json";
    private static final String BUCKETS_JSON = "buckets.json";
    private static final String CURRENT_DIR = "./";

    private final ObjectMapper objectMapper;

    DataDumpReader() {
        objectMapper = new ObjectMapper();
        // Jackson would otherwise close the stream it reads from, which is the tar stream, and the
        // entries after the first JSON one could not be read.
        objectMapper.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
    }

    DataDump read(InputStream inputStream) throws IOException, InvalidDataDumpException {
        List<DataDump.Bucket> buckets = null;
        List<DataDump.ManagedLicense> managedLicenses = null;
        // The stream is left open here, so the caller that owns inputStream closes it.
        TarArchiveInputStream tarInput = new TarArchiveInputStream(new GzipCompressorInputStream(inputStream));
        TarArchiveEntry currentEntry = tarInput.getNextTarEntry();
        while (currentEntry != null) {
            String entryName = currentEntry.getName();
            log.debug("Found entry {}", entryName);
            switch (entryName) {
                // The archive's own directory entry holds no data.
                case CURRENT_DIR:
                    break;
                case CURRENT_DIR + MANAGED_LICENSES_JSON:
                case MANAGED_LICENSES_JSON:
                    // Reading from tarInput yields only the current entry's bytes. If a name
                    // appears twice, the later entry replaces the earlier list.
                    managedLicenses = readManagedLicenses(tarInput);
                    break;
                case CURRENT_DIR + BUCKETS_JSON:
                case BUCKETS_JSON:
                    buckets = readBuckets(tarInput);
                    break;
                default:
                    // The loop's next call to getNextTarEntry skips the unread content.
                    log.warn("Unexpected dump {} found, ignoring.", entryName);
            }
            currentEntry = tarInput.getNextTarEntry();
        }
        // Buckets are checked first, so an archive missing both entries reports only the buckets
        // file.
        if (buckets == null) {
            throw missingDataDumpContent(BUCKETS_JSON);
        } else if (managedLicenses == null) {
            throw missingDataDumpContent(MANAGED_LICENSES_JSON);
        }
        return new DataDump(buckets, managedLicenses);
    }

    private InvalidDataDumpException missingDataDumpContent(String expectedContent) {
        return new InvalidDataDumpException(
                String.format("Mission Control 3.5 migration dump does not contains %s", expectedContent)
        );
    }

    private List<DataDump.Bucket> readBuckets(InputStream inputStream) throws IOException, InvalidDataDumpException {
        try {
            List<DataDump.Bucket> collection = readJsonCollection(inputStream, DataDump.Bucket.class);
            log.debug("Read {} buckets", collection.size());
            return collection;
        } catch (JsonProcessingException e) {
            throw new InvalidDataDumpException("Invalid format for " + BUCKETS_JSON, e);
        }
    }

    private <T> List<T> readJsonCollection(InputStream inputStream, Class<T> itemType) throws IOException {
        return objectMapper.readValue(inputStream, objectMapper.getTypeFactory().constructCollectionType(List.class, itemType));
    }

    private List<DataDump.ManagedLicense> readManagedLicenses(InputStream inputStream) throws IOException, InvalidDataDumpException {
        try {
            List<DataDump.ManagedLicense> collection = readJsonCollection(inputStream, DataDump.ManagedLicense.class);
            log.debug("Read {} managed licenses", collection.size());
            return collection;
        } catch (JsonProcessingException e) {
            throw new InvalidDataDumpException("Invalid format for " + MANAGED_LICENSES_JSON, e);
        }
    }
}
