/*
 * Computes analytics figures for one corp by running plain SQL through JdbcTemplate, with no
 * caching or shared mutable state. The dashboard runs six separate scalar queries and gathers them
 * into one map, replacing a null result with zero. The two performance methods each run one
 * grouped query, and its column aliases become the keys of the returned row maps. Time windows are
 * built as text from LocalDate.now() and passed as bind parameters.
 */
package com.valbetix.analytics.service;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 数据分析服务
 */
@Slf4j
@Service
public class AnalyticsService {
    
    @Autowired
    private JdbcTemplate jdbcTemplate;
    
    /**
     * 数据看板
     */
    public Map<String, Object> getDashboard(String corpId) {
        Map<String, Object> result = new HashMap<>();
        
        // ISO yyyy-MM-dd text in the JVM default zone; the two bounds below bracket the whole day,
        // and BETWEEN includes both ends.
        String today = LocalDate.now().toString();
        String todayStart = today + " 00:00:00";
        String todayEnd = today + " 23:59:59";
        
        // 今日对话数
        Long todayConversations = jdbcTemplate.queryForObject(
            "SELECT COUNT(*) FROM conversations WHERE corp_id = ? AND start_time BETWEEN ? AND ?",
            Long.class, corpId, todayStart, todayEnd);
        // Null becomes 0L so the map never holds null; each metric below follows the same pattern.
        result.put("todayConversations", todayConversations != null ? todayConversations : 0L);
        
        // 今日消息数
        Long todayMessages = jdbcTemplate.queryForObject(
            "SELECT COUNT(*) FROM conversation_turns ct " +
            "JOIN conversations c ON ct.session_id = c.session_id " +
            "WHERE c.corp_id = ? AND ct.created_at BETWEEN ? AND ?",
            Long.class, corpId, todayStart, todayEnd);
        result.put("todayMessages", todayMessages != null ? todayMessages : 0L);
        
        // 活跃员工数
        Long activeStaff = jdbcTemplate.queryForObject(
            "SELECT COUNT(DISTINCT staff_id) FROM conversations WHERE corp_id = ? AND start_time BETWEEN ? AND ?",
            Long.class, corpId, todayStart, todayEnd);
        result.put("activeStaff", activeStaff != null ? activeStaff : 0L);
        
        // 话术采纳率
        Double utteranceAdoptionRate = jdbcTemplate.queryForObject(
            "SELECT IFNULL(SUM(CASE WHEN staff_action IN ('SENT', 'ACCEPTED') THEN 1 ELSE 0 END) * 1.0 / COUNT(*), 0) " +
            "FROM recommendations WHERE corp_id = ?",
            Double.class, corpId);
        // A fraction from 0 to 1, not a percent, over all of the corp's recommendations regardless
        // of date: 3 of 4 SENT or ACCEPTED gives 0.75; with no rows, SUM is NULL and IFNULL yields
        // 0.
        result.put("utteranceAdoptionRate", utteranceAdoptionRate != null ? utteranceAdoptionRate : 0.0);
        
        // 转化率
        Double conversionRate = jdbcTemplate.queryForObject(
            "SELECT IFNULL(SUM(CASE WHEN feedback IN ('POSITIVE', 'CONVERTED') THEN 1 ELSE 0 END) * 1.0 / COUNT(*), 0) " +
            "FROM recommendations WHERE corp_id = ? AND staff_action IN ('SENT', 'ACCEPTED')",
            Double.class, corpId);
        // The denominator is only the sent or accepted rows: 2 POSITIVE or CONVERTED among 4 such
        // rows gives 0.5.
        result.put("conversionRate", conversionRate != null ? conversionRate : 0.0);
        
        // 平均响应时间
        Double avgResponseTimeMs = jdbcTemplate.queryForObject(
            "SELECT IFNULL(AVG(elapsed_ms), 0) FROM recommendations WHERE corp_id = ?",
            Double.class, corpId);
        // Rounded to whole milliseconds as a Long, so 1234.5 becomes 1235.
        result.put("avgResponseTimeMs", avgResponseTimeMs != null ? Math.round(avgResponseTimeMs) : 0L);
        
        return result;
    }
    
    /**
     * 话术绩效
     */
    public List<Map<String, Object>> getUtterancePerformance(String corpId, int days) {
        // With days = 7, the window starts seven days before today; since stat_date >= is
        // inclusive, it spans eight dates including today.
        String startDate = LocalDate.now().minusDays(days).toString();
        
        // The corp and date filters sit in the LEFT JOIN condition, so utterances without matching
        // stats still appear, with null sums and rates of 0. ctr is clicks over shows.
        // conversionRate is conversions over sends, with NULLIF turning zero sends into 0. Only
        // the 20 rows with the highest totalSend are kept.
        String sql = "SELECT " +
                     "  u.utterance_id AS utteranceId, " +
                     "  u.title, " +
                     "  SUM(up.show_count) AS totalShow, " +
                     "  SUM(up.click_count) AS totalClick, " +
                     "  SUM(up.send_count) AS totalSend, " +
                     "  SUM(up.positive_count) AS totalPositive, " +
                     "  SUM(up.conversion_count) AS totalConversion, " +
                     "  IFNULL(SUM(up.click_count) * 1.0 / SUM(up.show_count), 0) AS ctr, " +
                     "  IFNULL(SUM(up.conversion_count) * 1.0 / NULLIF(SUM(up.send_count), 0), 0) AS conversionRate, " +
                     "  IFNULL(AVG(up.score), 0) AS avgScore " +
                     "FROM utterances u " +
                     "LEFT JOIN utterance_performance up ON u.utterance_id = up.utterance_id " +
                     "  AND up.corp_id = ? AND up.stat_date >= ? " +
                     "WHERE u.corp_id = ? OR u.corp_id = 'corp001' " +
                     "GROUP BY u.utterance_id, u.title " +
                     "ORDER BY totalSend DESC " +
                     "LIMIT 20";
        
        // Bind order follows the placeholders: join corp, start date, then the WHERE corp.
        return jdbcTemplate.queryForList(sql, corpId, startDate, corpId);
    }
    
    /**
     * 员工绩效
     */
    public List<Map<String, Object>> getStaffPerformance(String corpId, int days) {
        String startDate = LocalDate.now().minusDays(days).toString();
        String startTime = startDate + " 00:00:00";
        
        // Returns one row per staff_id with no limit. MAX(staff_name) picks a single name when it
        // varies, and COUNT(DISTINCT) counts each session or customer once.
        String sql = "SELECT " +
                     "  c.staff_id AS staffId, " +
                     "  MAX(c.staff_name) AS staffName, " +
                     "  COUNT(DISTINCT c.session_id) AS conversationCount, " +
                     "  SUM(c.round_count) AS totalRounds, " +
                     "  SUM(c.intent_count) AS totalIntents, " +
                     "  AVG(c.idle_duration) AS avgIdleDuration, " +
                     "  COUNT(DISTINCT c.customer_id) AS uniqueCustomers, " +
                     "  MAX(c.start_time) AS lastActiveTime " +
                     "FROM conversations c " +
                     "WHERE c.corp_id = ? AND c.start_time >= ? " +
                     "GROUP BY c.staff_id " +
                     "ORDER BY conversationCount DESC";
        
        return jdbcTemplate.queryForList(sql, corpId, startTime);
    }
}
