/*
 * Reduces a risk-warning scheme to a fixed-length SHA-256 hex fingerprint so two configurations
 * can be compared cheaply. computeForScheme writes five header references into a '|'-separated
 * string. It then appends one token per check-item entry; each token holds the item id, the
 * normalised weight and the sorted card-component ids. Tokens are sorted so entry order does not
 * matter, and the whole string is hashed. computeForSchemeModel only loads the scheme by id and
 * reuses the same path.
 */
package kd.scm.pbd.business.monitor.util;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.monitor.model.PbdMonitorScheme;

/**
 * 方案"配置指纹"工具：把风控预警方案配置（方案头 + 检查项分录 + 卡片分录）收敛成一个可比较的字符串，
 * 用于快速判断方案配置是否已变更。
 *
 * <h3>设计要点</h3>
 * <ol>
 *   <li>采用 SHA-256 hex 作为输出，长度固定。</li>
 *   <li>只取影响业务执行结果的字段，名称/说明等纯展示字段不参与。</li>
 *   <li>对多值字段（检查项分录、卡片分录）做"稳定排序再拼接"，分录顺序调整不影响指纹。</li>
 *   <li>null / 空值用 {@code "_"} 占位。</li>
 * </ol>
 */
public final class PbdSchemeFingerprint {

    /**
     * Used only when the SHA-256 algorithm cannot be obtained in sha256Hex.
     */
    private static final Log log = LogFactory.getLog(PbdSchemeFingerprint.class);

    /** 字段之间分隔符。 */
    private static final String SEP = "|";
    /**
     * Placeholder for a missing value. It is also what collectEntries and collectCardComps return
     * for an empty collection, so "absent" and "empty" hash the same.
     */
    private static final String NULL = "_";

    private PbdSchemeFingerprint() {
        // utility
    }

    /**
     * 对传入的方案实体算出 16 进制 SHA-256 指纹。
     *
     * @param schemeDyn 方案主表 DynamicObject
     * @return 64 位 hex string；入参为 null 时返回空串
     */
    public static String computeForScheme(DynamicObject schemeDyn) {
        // The empty string can never equal a 64-character digest, so a null scheme never matches a
        // real fingerprint.
        if (schemeDyn == null) {
            return "";
        }
        // Header fields go in a fixed order, each followed by SEP; reordering or adding a field
        // changes every stored fingerprint.
        StringBuilder sb = new StringBuilder(256);

        // 方案头字段
        sb.append(refId(schemeDyn, "createorg")).append(SEP);
        sb.append(refId(schemeDyn, "ctrlstrategy")).append(SEP);
        sb.append(refId(schemeDyn, "dim")).append(SEP);
        // bizobject contributes its number rather than its id, unlike the other header references.
        sb.append(refNumber(schemeDyn, "bizobject")).append(SEP);
        sb.append(refId(schemeDyn, "risklevelscore")).append(SEP);

        // 检查项分录（各分录拼成片段后排序串接）
        sb.append(collectEntries(schemeDyn));

        // The hash input ends with the entry section, which is either "_" or tokens each
        // terminated by ';'.
        return sha256Hex(sb.toString());
    }

    /**
     * 传入 {@link PbdMonitorScheme} 模型版本，内部按 id 加载 DynamicObject 复用同一套计算逻辑。
     * <p>如果方案未落库（id 为空或不大于 0）或加载不到，则直接返回空串。</p>
     */
    public static String computeForSchemeModel(PbdMonitorScheme model) {
        // An unsaved model (id null, zero or negative) yields "" without touching the data layer.
        if (model == null || model.getId() == null || model.getId() <= 0) {
            return "";
        }
        // Loads the scheme through the cache-backed helper; a miss returns "" rather than failing.
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingleFromCache(model.getId(), "pbd_monitor_scheme");
        if (schemeDyn == null) {
            return "";
        }
        return computeForScheme(schemeDyn);
    }

    /**
     * 收集方案下所有检查项分录，按 (checkitem.id + weight + sorted card component ids) 的字典序排序后串接。
     */
    private static String collectEntries(DynamicObject schemeDyn) {
        DynamicObjectCollection entryCol =
                schemeDyn.getDynamicObjectCollection("entryentity");
        if (entryCol == null || entryCol.isEmpty()) {
            return NULL;
        }
        List<String> entryTokens = new ArrayList<>(entryCol.size());
        for (DynamicObject entry : entryCol) {
            // Becomes 0 when the reference is absent or not parseable, so such entries collide on
            // that part of the token.
            long checkItemId = refLongId(entry, "checkitem");
            BigDecimal weight = entry.getBigDecimal("weight");
            // Strips scale so equal amounts match, e.g. 20.00 becomes "20" and 0.50 becomes "0.5".
            String weightStr = weight == null ? NULL : weight.stripTrailingZeros().toPlainString();
            String cardComps = collectCardComps(entry);
            // Token example: item 123, weight 0.5, cards 7 and 9 gives "123,0.5,7,9", or
            // "123,0.5,_" with no cards.
            entryTokens.add(checkItemId + "," + weightStr + "," + cardComps);
        }
        // Plain string sort, so "10,..." orders before "9,..."; the order only needs to be stable,
        // not numeric.
        Collections.sort(entryTokens);
        StringBuilder sb = new StringBuilder(entryTokens.size() * 32);
        for (String token : entryTokens) {
            sb.append(token).append(';');
        }
        return sb.toString();
    }

    /**
     * 收集卡片分录 id，排序后同样串接。
     */
    private static String collectCardComps(DynamicObject entry) {
        DynamicObjectCollection cardComps =
                entry.getDynamicObjectCollection("cardcomponent");
        if (cardComps == null || cardComps.isEmpty()) {
            return NULL;
        }
        List<Long> ids = new ArrayList<>(cardComps.size());
        for (DynamicObject comp : cardComps) {
            // Takes the referenced base-data id and falls back to the row's own id when that is 0.
            long id = comp.getLong("fbasedataid_id");
            if (id == 0L) {
                // 兜底：引用为空时用分录自身 id
                id = comp.getLong("id");
            }
            ids.add(id);
        }
        // Numeric sort, so ids 9 and 10 always join as "9,10" whatever the row order.
        Collections.sort(ids);
        StringBuilder sb = new StringBuilder(ids.size() * 8);
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(ids.get(i));
        }
        return sb.toString();
    }

    /**
     * Returns the referenced object's id when the field holds a DynamicObject, otherwise the raw
     * value's text, or "_" for null.
     */
    private static String refId(DynamicObject obj, String field) {
        Object raw = obj.get(field);
        if (raw == null) {
            return NULL;
        }
        if (raw instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) raw).getLong("id"));
        }
        return raw.toString();
    }

    /**
     * Accepts a DynamicObject, a Number or numeric text; null and unparseable text both give 0.
     */
    private static long refLongId(DynamicObject obj, String field) {
        Object raw = obj.get(field);
        if (raw == null) {
            return 0L;
        }
        if (raw instanceof DynamicObject) {
            return ((DynamicObject) raw).getLong("id");
        }
        if (raw instanceof Number) {
            return ((Number) raw).longValue();
        }
        try {
            return Long.parseLong(raw.toString());
        } catch (NumberFormatException ignore) {
            return 0L;
        }
    }

    /**
     * Like refId but uses the referenced object's number field.
     */
    private static String refNumber(DynamicObject obj, String field) {
        Object raw = obj.get(field);
        if (raw == null) {
            return NULL;
        }
        if (raw instanceof DynamicObject) {
            return ((DynamicObject) raw).getString("number");
        }
        return raw.toString();
    }

    /**
     * A digest is 32 bytes, giving two lowercase hex digits per byte via Character.forDigit, so 64
     * characters in all.
     */
    private static String sha256Hex(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // 保底返回原输入避免阻断业务
            log.error("SHA-256 algorithm not available, fallback to raw string", e);
            // The fallback returns the unhashed input, so the result is then neither fixed-length
            // nor hex.
            return input;
        }
    }
}
