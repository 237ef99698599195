/*
 * Exercises InvReserveCreateApiService through the JSON file database stubs. Before each test the
 * seed stubs/db.json is copied into a fresh temporary directory, and the system property "db" is
 * pointed at the copy, so every load and save of the stubs hits that copy and tests cannot affect
 * each other. call() sends stubs/request.json after a test's edits to its "data" map, and rows()
 * rereads one table from the file to check what was stored.
 */
package kd.scmc.im.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.entity.api.ApiResult;

class InvReserveCreateApiServiceTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @TempDir
    Path dir;

    @BeforeEach
    void copySeed() throws Exception {
        Path db = Files.copy(Paths.get("stubs/db.json"), dir.resolve("db.json"));
        // Must run before the service is called, because JsonDatabase resolves the file from this
        // property on every read and write.
        System.setProperty("db", db.toString());
    }

    @SuppressWarnings("unchecked")
    private ApiResult call(Consumer<Map<String, Object>> change) throws Exception {
        Map<String, Object> params = MAPPER.readValue(new File("stubs/request.json"), LinkedHashMap.class);
        // The edit works on the nested data map in place, so a no-op consumer sends the request
        // file unchanged.
        change.accept((Map<String, Object>) params.get("data"));
        return new InvReserveCreateApiService().doCustomService(params);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> rows(String entity) throws Exception {
        return (List<Map<String, Object>>) MAPPER.readValue(new File(System.getProperty("db")), Map.class).get(entity);
    }

    @Test
    @SuppressWarnings("unchecked")
    void createsRecordAndLocksBalance() throws Exception {
        ApiResult result = call(data -> { });

        assertTrue(result.getSuccess());
        Map<String, Object> record = rows("msmod_reserve_record").get(0);
        // The seed holds no reserve records (the failure test finds the table empty), so the save
        // assigns 0 + 1 = 1.
        assertEquals(Collections.singleton(1L), ((Map<String, Object>) result.getData()).get("successPkIds"));
        assertEquals(1, record.get("id"));
        assertEquals("SO-0001", record.get("bill_no"));
        assertEquals(100, record.get("bal_id"));
        assertEquals(5, record.get("base_qty"));
        assertEquals(0.5, record.get("qty2nd"));
        assertEquals("1", record.get("bill_source"));
        Map<String, Object> bal = rows("im_inv_realbalance").get(0);
        // Reserving 5 raises the seed lock of 10 (see the failure test) to 15 and leaves 85
        // available, with 15 + 85 = 100. Comparing with int literals needs whole numbers in the
        // JSON, since Jackson reads 15.0 as a Double.
        assertEquals(15, bal.get("lockbaseqty"));
        assertEquals(15, bal.get("lockqty"));
        assertEquals(1.5, bal.get("lockqty2nd"));
        assertEquals(85, bal.get("avbbaseqty"));
        assertEquals(85, bal.get("avbqty"));
        assertEquals(8.5, bal.get("avbqty2nd"));
    }

    @Test
    void faultyRequestsFailWithCodeAndSaveNothing() throws Exception {
        Map<String, Consumer<Map<String, Object>>> cases = new LinkedHashMap<>();
        cases.put("020", data -> data.put("unknownfield", 1));
        cases.put("001", data -> data.remove("demandnumber"));
        cases.put("099", data -> data.put("materiel", new LinkedHashMap<>()));
        LinkedHashMap<String, Object> employeeNumber = new LinkedHashMap<>();
        employeeNumber.put("number", "EMP01");
        cases.put("010", data -> data.put("reserveoperate", employeeNumber));
        cases.put("098", data -> data.put("demanddate", "20.12.2026"));
        // Each case starts from a fresh request, but all five share one database copy, so the
        // checks after the loop show that none of them saved a record or changed the lock.
        for (Map.Entry<String, Consumer<Map<String, Object>>> entry : cases.entrySet()) {
            ApiResult result = call(entry.getValue());
            assertEquals(entry.getKey(), result.getErrorCode());
            assertFalse(result.getSuccess());
        }
        assertTrue(rows("msmod_reserve_record").isEmpty());
        assertEquals(10, rows("im_inv_realbalance").get(0).get("lockqty"));
    }
}
