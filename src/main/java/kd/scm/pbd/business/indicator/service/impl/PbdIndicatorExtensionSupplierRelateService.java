/*
 * Extension hook that, for indicators on the srm_supplierreg form, finds which registered
 * companies are linked to each other through shareholder names. beforeCalculate queries each
 * company's name and shareholder names and groups them by company. It computes the links with
 * checkDirectorRelationship and stores them in the calculation context under
 * "directorRelationship". execFormula later reads that map from the same context and returns a
 * company's linked names joined by commas. It therefore depends on beforeCalculate having run
 * first on that context.
 */
package kd.scm.pbd.business.indicator.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.formula.model.PbdCRFormula;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorCalExtContext;
import kd.scm.pbd.business.indicator.service.PbdIndicatorExtensionService;

/**
 *
 * 供应商管理：获取关联厂商
 *
 */
public class PbdIndicatorExtensionSupplierRelateService implements PbdIndicatorExtensionService {

    @Override
    public PbdIndicatorCalExtContext beforeCalculate(PbdIndicator indicator, PbdIndicatorCalExtContext calExtContext) {
        // Other forms get the context back unchanged, so execFormula then finds no map and returns
        // "".
        if(StringUtils.equals(indicator.getBizObjectFormId(), "srm_supplierreg")) {
            // 查询数据
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(
                    RequestContext.get().getTraceId(),
                    "srm_supplierreg",
                    "name,regstockentry.stockname",
                    indicator.getFilters().toArray(new QFilter[]{}),
                    null)) {
                // 构造公司股东的数据
                Map<String, List<String>> company2ShareholdersMap = new HashMap<>(1024);
                // The query yields one row per stock entry, so a company name repeats and
                // computeIfAbsent groups its shareholder names under it; registrations sharing a
                // name merge into one key. A company whose stock names are all blank still gets an
                // empty list, which lets it be matched as another company's shareholder.
                for(Row row : dataSet) {
                    List<String> shareHolderList = company2ShareholdersMap.computeIfAbsent(row.getString("name"), k->new ArrayList<>());
                    String stockName = row.getString("regstockentry.stockname");
                    if(StringUtils.isNotBlank(stockName)) {
                        shareHolderList.add(stockName);
                    }
                }
                // 监控哪些公司的法人是B公司的股东
                Map<String, Set<String>> directorRelationship = checkDirectorRelationship(company2ShareholdersMap);
                // The key must match the one read in execFormula.
                calExtContext.getExtVarMap().put("directorRelationship", directorRelationship);
            }
        }
        return calExtContext;
    }

    @Override
    public Object execFormula(PbdCRFormula formulaObj, Map<String, Object> varMap, PbdIndicatorCalExtContext calExtContext, Object originResult) {
        // 获取指标结果行原始结果
        Map<String, Set<String>> directorRelationship = (Map<String, Set<String>>)calExtContext.getExtVarMap().get("directorRelationship");
        // A missing or empty map, or a company with no links, falls through to "".
        if(!ObjectUtils.isEmpty(directorRelationship)) {
            // originResult is used as the company name; String.valueOf turns null into the text
            // "null", which matches only a company of that name.
            Set<String> relateCompanies = directorRelationship.get(String.valueOf(originResult));
            if(!ObjectUtils.isEmpty(relateCompanies)) {
                // Names come out in the order they were added to the LinkedHashSet.
                return StringUtils.join(relateCompanies.toArray(), ",");
            }
        }
        return "";
    }

    /**
     * For each ordered pair (A, B) with A having at least one shareholder name, B is added to A's
     * set when A lists B as a shareholder, B lists A, or they share any shareholder name. A
     * company without shareholder names gets no key of its own, yet can still appear in others'
     * sets.
     */
    private static Map<String, Set<String>> checkDirectorRelationship(Map<String, List<String>> companyShareholders) {
        // 结果Map to store the relationships
        Map<String, Set<String>> result = new HashMap<>();

        // 检查输入是否为空或只有一个公司，如果是则直接返回空Map
        if (companyShareholders == null || companyShareholders.size() <= 1) {
            // Fewer than two companies means no pairs to compare.
            return new HashMap<>();
        }

        // 获取所有公司名称
        List<String> companies = new ArrayList<>(companyShareholders.keySet());

        // 对每一对公司检查法人关系
        for (int i = 0; i < companies.size(); i++) {
            String currentCompany = companies.get(i);
            List<String> currentDirectors = companyShareholders.get(currentCompany);

            // 跳过没有法人的情况
            if (currentDirectors == null || currentDirectors.isEmpty()) {
                continue;
            }

            // 直接将法人转换为Set，方便后续查询
            Set<String> currentDirectorSet = new HashSet<>(currentDirectors);

            // Every other company is checked in both directions, so the work grows with the square
            // of the company count.
            for (int j = 0; j < companies.size(); j++) {
                if (i == j) {
                    continue; // 跳过同一公司
                }

                String otherCompany = companies.get(j);

                // 检查A公司的法人是否是B公司名称
                if (currentDirectorSet.contains(otherCompany)) {
                    // A公司的法人是B公司，记录这个关系
                    Set<String> relatedCompanies = result.computeIfAbsent(currentCompany, k -> new LinkedHashSet<>());
                    relatedCompanies.add(otherCompany);
                }
                // 检查B公司的法人是否是A公司名称
                else {
                    List<String> otherDirectors = companyShareholders.get(otherCompany);

                    // 跳过没有法人的情况
                    if (otherDirectors == null || otherDirectors.isEmpty()) {
                        continue;
                    }

                    // 检查B是否直接是A的法人（直接检查otherDirectors中是否包含A公司名称）
                    if (otherDirectors.contains(currentCompany)) {
                        Set<String> relatedCompanies = result.computeIfAbsent(currentCompany, k -> new LinkedHashSet<>());
                        relatedCompanies.add(otherCompany);
                    } else {
                        // 检查A和B是否有共同法人（使用Set快速查找）
                        boolean hasCommonDirector = false;
                        // Each of B's names is looked up in A's set; one common name is enough, so
                        // the scan stops at the first match.
                        for (String director : otherDirectors) {
                            if (currentDirectorSet.contains(director)) {
                                hasCommonDirector = true;
                                break;
                            }
                        }
                        if (hasCommonDirector) {
                            Set<String> relatedCompanies = result.computeIfAbsent(currentCompany, k -> new LinkedHashSet<>());
                            relatedCompanies.add(otherCompany);
                        }
                    }
                }
            }
        }
        // Example: A holds {X}, B holds {X, A}, C holds none. For A, B lists A, so A maps to [B];
        // for B, its set contains A, so B maps to [A]; C has no names and is skipped, and no one
        // names C, so the result is {A=[B], B=[A]}.
        return result;
    }
}
