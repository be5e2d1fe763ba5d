/*
 * Serves three read-only GET endpoints under /api/v1/analytics for one corp: a dashboard snapshot,
 * per-utterance performance and per-staff performance. Each handler logs its parameters, passes
 * them unchanged to AnalyticsService and wraps the result in Result.success, so the service
 * queries decide the response shape. Because the class is @Validated, a blank or whitespace-only
 * corpId fails @NotBlank before the handler body runs.
 */
package com.valbetix.analytics.controller;

import com.valbetix.analytics.service.AnalyticsService;
import com.valbetix.common.result.Result;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据分析控制器
 */
@Slf4j
@Validated
@RestController
@RequestMapping("/api/v1/analytics")
public class AnalyticsController {
    
    /**
     * Field-injected service that every handler delegates all querying to; the controller holds no
     * state of its own.
     */
    @Autowired
    private AnalyticsService analyticsService;
    
    /**
     * 数据看板
     */
    @GetMapping("/dashboard")
    public Result<Map<String, Object>> dashboard(
            @NotBlank(message = "corpId不能为空") @RequestParam String corpId) {
        
        log.info("查询数据看板, corpId={}", corpId);
        Map<String, Object> result = analyticsService.getDashboard(corpId);
        return Result.success(result);
    }
    
    /**
     * 话术绩效
     */
    @GetMapping("/utterance-performance")
    public Result<List<Map<String, Object>>> utterancePerformance(
            @NotBlank(message = "corpId不能为空") @RequestParam String corpId,
            @RequestParam(defaultValue = "7") Integer days) {
        
        log.info("查询话术绩效, corpId={}, days={}", corpId, days);
        // days falls back to 7 when the parameter is absent and is unboxed to int by the service
        // signature.
        List<Map<String, Object>> result = analyticsService.getUtterancePerformance(corpId, days);
        return Result.success(result);
    }
    
    /**
     * 员工绩效
     */
    @GetMapping("/staff-performance")
    public Result<List<Map<String, Object>>> staffPerformance(
            @NotBlank(message = "corpId不能为空") @RequestParam String corpId,
            @RequestParam(defaultValue = "7") Integer days) {
        
        log.info("查询员工绩效, corpId={}, days={}", corpId, days);
        // Rows arrive already sorted by conversation count and are returned as-is.
        List<Map<String, Object>> result = analyticsService.getStaffPerformance(corpId, days);
        return Result.success(result);
    }
}
