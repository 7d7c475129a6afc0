/*
 * Splits a set of date values into consecutive calendar periods (year, quarter, month, week or
 * day) and turns each period into a PbdDimFilter. split finds the earliest and latest dates.
 * prepareSplitByTimeDim then walks backwards from the period holding the latest date until it
 * reaches the earliest date. getDimFilter gives each period a query filter, a serialized BETWEEN
 * filter condition and a text label from one of the label helpers. The list comes back newest
 * first unless the sort order asks for this field ascending.
 */
package kd.scm.pbd.business.indicator.service.impl;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.scm.common.util.DateUtil;
import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimSplitParam;
import kd.scm.pbd.business.indicator.model.PbdTimeDimEnum;
import kd.scm.pbd.business.indicator.service.PbdDimSplitService;

public class PbdDimSplitByTimeDimService implements PbdDimSplitService {
    /**
     * Upper bound on the number of periods generated per split, also used as the list's initial
     * capacity.
     */
    private static final int FILTER_SPLIT_COUNT = 100;

    @Override
    public List<PbdDimFilter> split(PbdDimSplitParam dimSplitParam) {
        Date startDate = null;
        Date endDate = null;
        if(dimSplitParam == null) {
            return new ArrayList<>();
        }
        String field = dimSplitParam.getMappingDimEntry().getField();
        // 生成日期维度拆分
        for(Object dateObj : dimSplitParam.getFieldValues()) {
            // Each value must be a Date or the cast throws ClassCastException; nulls are skipped,
            // and the loop keeps the earliest as startDate and the latest as endDate.
            Date date = (Date)dateObj;
            if(date != null) {
                if(startDate == null || date.before(startDate)) {
                    startDate = date;
                }
                if(endDate == null || date.after(endDate)) {
                    endDate = date;
                }
            }
        }
        // 如果日期为空，返回空列表
        if(startDate == null) {
            // With no non-null date there is nothing to split, and prepareSplitByTimeDim is never
            // called with null dates.
            return new ArrayList<>();
        }
        // 生成日期纬度列表
        List<PbdDimFilter> dimFilters = prepareSplitByTimeDim(dimSplitParam.getIndicatorDimEntry().getTimeDim(),
                dimSplitParam.getBizObjectFormId(), startDate, endDate, field);
        // 如果按照日期升序
        if(StringUtils.isNotBlank(dimSplitParam.getOrderBys())) {
            // orderBys is read as comma-separated "field DIRECTION" pairs; only an exact two-token
            // entry naming this field with uppercase ASC matches. Because periods are generated
            // newest first, a match reverses the list to oldest first, and any other order keeps
            // newest first.
            String[] orderByArr = dimSplitParam.getOrderBys().split(",");
            for(String orderBy : orderByArr) {
                String[] orderBySplit = orderBy.split(" ");
                if(orderBySplit.length == 2 && StringUtils.equals(orderBySplit[0], field) && "ASC".equals(orderBySplit[1])) {
                    Collections.reverse(dimFilters);
                }
            }
        }
        return dimFilters;
    }

    /**
     * 根据日期维度类型拆分数据
     * @param timeDim PbdTimeDimEnum
     * @param bizObjectFormId
     * @param startDate
     * @param endDate
     * @param field
     * @return
     */
    private List<PbdDimFilter> prepareSplitByTimeDim(String timeDim, String bizObjectFormId, Date startDate, Date endDate, String field) {
        // The five timeDim branches are independent ifs, so a timeDim matching none of them
        // returns an empty list.
        List<PbdDimFilter> dimFilters = new ArrayList<>(FILTER_SPLIT_COUNT);
        startDate = DateUtil.formatStartDate(startDate);
        endDate = DateUtil.formatStartDate(endDate);
        Date theXStart;
        Date theXEnd;
        // Each branch starts at offset 0, the period containing endDate, and decrements the offset
        // to step one period back per pass. For example, with month offsets, startDate in month 1
        // (day 15) and endDate in month 3 gives month 3, then month 2 (its start is still after
        // startDate), then month 1, whose day-1 start is not after startDate, so the loop ends
        // with three filters.
        if(PbdTimeDimEnum.YEAR.getVal().equals(timeDim)) {
            int count = 0;
            do {
                theXStart = KDDateUtils.getTheYearStart(count, endDate);
                theXEnd = KDDateUtils.getTheYearEnd(count, endDate);
                PbdDimFilter dimFilter = getDimFilter(bizObjectFormId, field, theXStart, theXEnd, getYear(theXStart));
                dimFilters.add(dimFilter);
                // The do-while adds at least one period even when both dates fall in the same
                // period; it stops once the added period starts at or before startDate, or after
                // FILTER_SPLIT_COUNT periods, leaving older dates uncovered.
                count--;
            } while(theXStart.after(startDate) && -count < FILTER_SPLIT_COUNT);
        }
        if(PbdTimeDimEnum.MONTH.getVal().equals(timeDim)) {
            int count = 0;
            do {
                theXStart = KDDateUtils.getTheMonthStart(count, endDate);
                theXEnd = KDDateUtils.getTheMonthEnd(count, endDate);
                PbdDimFilter dimFilter = getDimFilter(bizObjectFormId, field, theXStart, theXEnd, getMonth(theXStart));
                dimFilters.add(dimFilter);
                count--;
            } while(theXStart.after(startDate) && -count < FILTER_SPLIT_COUNT);
        }
        if(PbdTimeDimEnum.WEEK.getVal().equals(timeDim)) {
            int count = 0;
            do {
                theXStart = KDDateUtils.getTheWeekStart(count, endDate);
                theXEnd = KDDateUtils.getTheWeekEnd(count, endDate);
                PbdDimFilter dimFilter = getDimFilter(bizObjectFormId, field, theXStart, theXEnd, getWeek(theXStart));
                dimFilters.add(dimFilter);
                count--;
            } while(theXStart.after(startDate) && -count < FILTER_SPLIT_COUNT);
        }
        if(PbdTimeDimEnum.DAY.getVal().equals(timeDim)) {
            int count = 0;
            do {
                // Days use the local helpers, which step count days from endDate.
                theXStart = getDayStart(count, endDate);
                theXEnd = getDayEnd(count, endDate);
                PbdDimFilter dimFilter = getDimFilter(bizObjectFormId, field, theXStart, theXEnd, getDay(theXStart));
                dimFilters.add(dimFilter);
                count--;
            } while(theXStart.after(startDate) && -count < FILTER_SPLIT_COUNT);
        }
        if(PbdTimeDimEnum.QUARTER.getVal().equals(timeDim)) {
            int count = 0;
            do {
                theXStart = KDDateUtils.getTheQuarterStart(count, endDate);
                theXEnd = KDDateUtils.getTheQuarterEnd(count, endDate);
                PbdDimFilter dimFilter = getDimFilter(bizObjectFormId, field, theXStart, theXEnd, getQuarter(theXStart));
                dimFilters.add(dimFilter);
                count--;
            } while(theXStart.after(startDate) && -count < FILTER_SPLIT_COUNT);
        }
        return dimFilters;
    }

    /**
     * Builds one period's filter; the label is used as both name and value, so two periods with
     * the same label cannot be told apart by value.
     */
    private PbdDimFilter getDimFilter(String bizObjectFormId, String field, Date startDate, Date endDate, String value) {
        PbdDimFilter dimFilter = new PbdDimFilter();
        dimFilter.setFormId(bizObjectFormId);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(endDate);
        calendar.add(Calendar.SECOND, 1);
        // 要统计实体数据
        // endDate is the period's last second, so the exclusive bound is the next period's start.
        QFilter dateRangeFilter = new QFilter(field, ">=", startDate).and(field, "<", calendar.getTime());
        dimFilter.setFilter(dateRangeFilter);
        // 要统计实体数据
        FilterCondition filterCondition = getFilterCondition(field, startDate, endDate);
        dimFilter.setFilterConditionJson(SerializationUtils.toJsonString(filterCondition));
        dimFilter.setName(value);
        dimFilter.setValue(value);
        return dimFilter;
    }

    /**
     * 构造控件筛选条件
     * @param field
     * @param startDate
     * @param endDate
     * @return
     */
    private FilterCondition getFilterCondition(String field, Date startDate, Date endDate) {
        FilterCondition filterCondition = new FilterCondition();
        List<FilterValue> filterValues = new ArrayList<>();
        FilterValue startFilterValue = new FilterValue();
        // Value order matters for BETWEEN: the lower bound first, then the upper.
        startFilterValue.setValue(startDate);
        filterValues.add(startFilterValue);
        FilterValue endFilterValue = new FilterValue();
        endFilterValue.setValue(endDate);
        filterValues.add(endFilterValue);
        filterCondition.addFilterRow(new SimpleFilterRow(
                null, "", CompareTypeEnum.BETWEEN.getId(), field, "", "0", filterValues));
        return filterCondition;
    }

    /**
     * 获取每天的开始时间
     * @param count
     * @param date
     * @return
     */
    private Date getDayStart(int count, Date date) {
        // count is zero or negative here, so this moves back count days from date before taking
        // that day's start.
        Date theDay = DateUtil.addDays(date, count);
        return DateUtil.getDayStart(theDay);
    }

    /**
     * 获取每天的结束时间
     * @param count
     * @param date
     * @return
     */
    private Date getDayEnd(int count, Date date) {
        // Returns the day's last second, like the period ends of KDDateUtils. Offset 0 on day 5
        // gives day 5 at 23:59:59.
        Date theDay = DateUtil.addDays(date, count+1);
        return new Date(DateUtil.getDayStart(theDay).getTime() - 1000L);
    }

    /**
     * 获取年
     * @param date
     * @return
     */
    private String getYear(Date date) {
        // Converting with the KDDateUtils time zone makes the label show the calendar date in that
        // zone rather than the JVM default zone.
        LocalDate localDate = date.toInstant().atZone(KDDateUtils.getTimeZone().toZoneId()).toLocalDate();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy");
        return formatter.format(localDate);
    }

    /**
     * 获取月
     * @param date
     * @return
     */
    private String getMonth(Date date) {
        LocalDate localDate = date.toInstant().atZone(KDDateUtils.getTimeZone().toZoneId()).toLocalDate();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM");
        return formatter.format(localDate);
    }

    /**
     * 获取天
     * @param date
     * @return
     */
    private String getDay(Date date) {
        LocalDate localDate = date.toInstant().atZone(KDDateUtils.getTimeZone().toZoneId()).toLocalDate();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return formatter.format(localDate);
    }

    /**
     * 获取季度
     * @param date
     * @return
     */
    private String getQuarter(Date date) {
        LocalDate localDate = date.toInstant().atZone(KDDateUtils.getTimeZone().toZoneId()).toLocalDate();
        int year = localDate.getYear();
        // Maps months 1–3 to quarter 1 and so on; for month 8, (8-1)/3+1 = 2+1 = 3, giving
        // "<year>-Q3".
        int quarter = (localDate.getMonthValue()-1)/3+1;
        return year + "-Q" + quarter;
    }

    /**
     * 获取周
     * @param date
     * @return
     */
    private String getWeek(Date date) {
        LocalDate localDate = date.toInstant().atZone(KDDateUtils.getTimeZone().toZoneId()).toLocalDate();
        int year = localDate.getYear();
        // Week numbering follows the JVM default locale's WeekFields, so labels can differ between
        // servers; days early in January before that locale's first week get week 0.
        int week = localDate.get(WeekFields.of(Locale.getDefault()).weekOfYear());
        return year + "-W" + week;
    }

}
