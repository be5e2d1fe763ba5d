/*
 * Runs the three analytics endpoints end to end over HTTP on a random port, against a MariaDB
 * database that the overridden datasource URL creates if it is missing. All five tables are
 * emptied before each test. Each test then seeds rows with JdbcTemplate, calls an endpoint through
 * TestRestTemplate and unwraps the envelope's data. The seeds mix in another corp, older dates and
 * zero counts, so each expected number shows which rows the endpoint must leave out.
 */
package com.valbetix.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据分析接口测试, 经 HTTP 访问真实的 MariaDB (库 valbetix_test)
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://localhost:3306/valbetix_test?createDatabaseIfNotExist=true")
class AnalyticsApplicationTest {
    
    /**
     * Noon of the current date, fixed once when the class loads, so seeded times sit inside today
     * and not on its edges.
     */
    private static final String TODAY = daysAgo(0);
    
    @Autowired
    private TestRestTemplate restTemplate;
    
    @Autowired
    private JdbcTemplate jdbcTemplate;
    
    @BeforeEach
    void clean() {
        // Every test seeds its own rows, so all five tables are emptied first to keep one test's
        // counts out of the next.
        for (String table : List.of("conversations", "conversation_turns", "recommendations",
                "utterances", "utterance_performance")) {
            jdbcTemplate.update("DELETE FROM " + table);
        }
    }
    
    @Test
    void dashboardCountsTodayOfOneCorp() {
        conversation("s1", "corpA", "st1", "cu1", TODAY, 0);
        conversation("s2", "corpA", "st2", "cu2", TODAY, 0);
        conversation("s3", "corpA", "st3", "cu3", daysAgo(1), 0);
        conversation("s4", "corpB", "st4", "cu4", TODAY, 0);
        // Only s1's two turns are both today and in corpA: the s2 and s3 turns are from yesterday
        // and s4 is corpB, which gives todayMessages 2.
        jdbcTemplate.update("INSERT INTO conversation_turns (session_id, created_at) VALUES "
                + "('s1', ?), ('s1', ?), ('s2', ?), ('s3', ?), ('s4', ?)",
                TODAY, TODAY, daysAgo(1), daysAgo(1), TODAY);
        // Three of the four corpA rows are not IGNORED, giving adoption 3/4. Elapsed averages
        // (100+200+300+401)/4 = 250.25, so the asserted 250 needs a whole-number result, and
        // corpB's 9000 must be excluded.
        jdbcTemplate.update("INSERT INTO recommendations (corp_id, staff_action, feedback, elapsed_ms) VALUES "
                + "('corpA', 'SENT', 'POSITIVE', 100), ('corpA', 'ACCEPTED', NULL, 200), "
                + "('corpA', 'IGNORED', NULL, 300), ('corpA', 'ACCEPTED', 'CONVERTED', 401), "
                + "('corpB', 'IGNORED', NULL, 9000)");
        
        Map<String, Object> data = data("/api/v1/analytics/dashboard?corpId=corpA");
        assertEquals(2, number(data.get("todayConversations")));
        assertEquals(2, number(data.get("todayMessages")));
        assertEquals(2, number(data.get("activeStaff")));
        assertEquals(0.75, number(data.get("utteranceAdoptionRate")), 1e-4);
        // 2/3 matches the three non-ignored corpA rows, two of which carry feedback.
        assertEquals(2.0 / 3, number(data.get("conversionRate")), 1e-4);
        assertEquals(250, number(data.get("avgResponseTimeMs")));
        
        // A corp with no rows must still return every key as 0, since number() fails on a null
        // value.
        Map<String, Object> empty = data("/api/v1/analytics/dashboard?corpId=corpC");
        for (String key : List.of("todayConversations", "todayMessages", "activeStaff",
                "utteranceAdoptionRate", "conversionRate", "avgResponseTimeMs")) {
            assertEquals(0, number(empty.get(key)), key);
        }
    }
    
    @Test
    void utterancePerformanceSumsRecentDaysPerUtteranceOrderedBySends() {
        jdbcTemplate.update("INSERT INTO utterances (utterance_id, corp_id, title) VALUES "
                + "('u1', 'corpA', '问候'), ('u2', 'corpA', '报价'), ('u3', 'corpA', '未用'), ('u4', 'corpB', '别家')");
        // For u1 in corpA only the two current-date rows count, because one row is eight days old
        // and another is corpB's. That gives show 20, click 8, send 8, conversions 2 and scores 4
        // and 2.
        jdbcTemplate.update("INSERT INTO utterance_performance (utterance_id, corp_id, show_count, click_count, "
                + "send_count, positive_count, conversion_count, score, stat_date) VALUES "
                + "('u1', 'corpA', 10, 5, 4, 2, 1, 4.0, CURDATE()), ('u1', 'corpA', 10, 3, 4, 0, 1, 2.0, CURDATE()), "
                + "('u1', 'corpA', 100, 100, 100, 100, 100, 1.0, CURDATE() - INTERVAL 8 DAY), "
                + "('u1', 'corpB', 100, 100, 100, 100, 100, 1.0, CURDATE()), ('u2', 'corpA', 0, 0, 10, 1, 5, 5.0, CURDATE())");
        
        List<Map<String, Object>> rows = data("/api/v1/analytics/utterance-performance?corpId=corpA&days=7");
        // Rows are ordered by summed sends: u2 with 10, u1 with 8, then u3, which has no
        // performance rows but still appears; corpB's u4 does not.
        assertEquals(List.of("u2", "u1", "u3"), rows.stream().map(row -> row.get("utteranceId")).toList());
        Map<String, Object> u1 = rows.get(1);
        assertEquals(20, number(u1.get("totalShow")));
        assertEquals(8, number(u1.get("totalSend")));
        // ctr is clicks over shows, 8/20; conversionRate is conversions over sends, 2/8; avgScore
        // is (4+2)/2.
        assertEquals(0.4, number(u1.get("ctr")), 1e-4);
        assertEquals(0.25, number(u1.get("conversionRate")), 1e-4);
        assertEquals(3.0, number(u1.get("avgScore")), 1e-4);
        // u2 has zero shows, so its ctr must be 0, while its 5 conversions on 10 sends give 0.5.
        assertEquals(0, number(rows.get(0).get("ctr")));
        assertEquals(0.5, number(rows.get(0).get("conversionRate")), 1e-4);
        assertEquals(0, number(rows.get(2).get("conversionRate")));
    }
    
    @Test
    void staffPerformanceGroupsRecentConversationsPerStaff() {
        // st1's s3 is ten days old, outside days=7, and s5 is corpB's, so st1 keeps s1 and s2 and
        // st2 keeps s4.
        conversation("s1", "corpA", "st1", "cu1", TODAY, 10);
        conversation("s2", "corpA", "st1", "cu2", daysAgo(2), 20);
        conversation("s3", "corpA", "st1", "cu3", daysAgo(10), 90);
        conversation("s4", "corpA", "st2", "cu1", TODAY, 30);
        conversation("s5", "corpB", "st3", "cu1", TODAY, 30);
        
        List<Map<String, Object>> rows = data("/api/v1/analytics/staff-performance?corpId=corpA&days=7");
        assertEquals(List.of("st1", "st2"), rows.stream().map(row -> row.get("staffId")).toList());
        Map<String, Object> st1 = rows.get(0);
        assertEquals("员工st1", st1.get("staffName"));
        assertEquals(2, number(st1.get("conversationCount")));
        // Each seeded conversation has round_count 3, so two give 6; idle durations 10 and 20
        // average 15; cu1 and cu2 are distinct customers.
        assertEquals(6, number(st1.get("totalRounds")));
        assertEquals(15.0, number(st1.get("avgIdleDuration")), 1e-4);
        assertEquals(2, number(st1.get("uniqueCustomers")));
    }
    
    @Test
    void blankCorpIdIsRefused() {
        for (String path : List.of("dashboard", "utterance-performance", "staff-performance")) {
            // corpId is a single space, so a whitespace-only value must get an error status, a
            // message about the blank corpId and no data.
            ResponseEntity<Map> response = restTemplate.getForEntity("/api/v1/analytics/" + path + "?corpId= ", Map.class);
            assertFalse(response.getStatusCode().is2xxSuccessful(), path);
            assertTrue(String.valueOf(response.getBody().get("message")).contains("corpId不能为空"), path);
            assertNull(response.getBody().get("data"), path);
        }
    }
    
    /**
     * Fixed round and intent counts of 3 and 2; the staff name is built as 员工 plus the staff id,
     * which the staff test reads back.
     */
    private void conversation(String sessionId, String corpId, String staffId, String customerId,
                              String startTime, int idleDuration) {
        jdbcTemplate.update("INSERT INTO conversations (session_id, corp_id, staff_id, staff_name, customer_id, "
                + "start_time, round_count, intent_count, idle_duration) VALUES (?, ?, ?, ?, ?, ?, 3, 2, ?)",
                sessionId, corpId, staffId, "员工" + staffId, customerId, startTime, idleDuration);
    }
    
    private static String daysAgo(int days) {
        // ISO date followed by noon, bound as the timestamp string in the inserts.
        return LocalDate.now().minusDays(days) + " 12:00:00";
    }
    
    @SuppressWarnings("unchecked")
    private <T> T data(String url) {
        Map<String, Object> body = restTemplate.getForObject(url, Map.class);
        // Checking code here makes a non-200 envelope fail this assertion before the unchecked
        // cast to T.
        assertEquals(200, body.get("code"));
        return (T) body.get("data");
    }
    
    private static double number(Object value) {
        // JSON numbers may arrive as Integer, Long or Double, so all are compared as double.
        return ((Number) value).doubleValue();
    }
}
