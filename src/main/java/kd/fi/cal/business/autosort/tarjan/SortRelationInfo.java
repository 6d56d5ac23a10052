/*
 * Carries one source-to-target relation: for each side, a dimension key and a set of cost,
 * inventory, bill and amount fields, plus SCC ids and grouping data, all exposed through plain
 * getters and setters. Identity rests only on the two dimension keys joined by SEPARATOR. equals
 * and hashCode compare that joined string and ignore every other field. Two objects with the same
 * key pair are therefore equal even when their quantities or amounts differ, so a HashSet or
 * HashMap keeps only one of them.
 */
package kd.fi.cal.business.autosort.tarjan;

import java.math.BigDecimal;
import java.util.Date;

/**
 * <h2>排序关系信息</h2>
 * 表示排序关系的源和目标维度信息的POJO类。
 */
public class SortRelationInfo {

    public String getUniqueKey() {
        return sdimensionkey + SEPARATOR + tdimensionkey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the classes are compared with getClass, an instance of a subclass is never equal
        // to a SortRelationInfo, even when the keys match.
        if (o == null || getClass() != o.getClass()) return false;
        SortRelationInfo that = (SortRelationInfo) o;
        return getUniqueKey().equals(that.getUniqueKey());
    }

    @Override
    public int hashCode() {
        // Built from the same string as equals, so equal objects share a hash. The string is
        // rebuilt on every call.
        return getUniqueKey().hashCode();
    }
    
    /**
     * Declared after its first use, which is legal for a static constant. Changing its value
     * changes every unique key and hash.
     */
    private static final String SEPARATOR = "@#@";

    /**
     * 源维度键
     */
    private String sdimensionkey;

    /**
     * 目标维度键
     */
    private String tdimensionkey;

    /**
     * 源成本账户
     */
    private long sCostaccount;
    
    /**
     * 源成本计算范围
     */
    private long sCalrange;
    
    /**
     * 源物料
     */
    private long sMaterial;
    
    /**
     * 源期间
     */
    private long sPeriod;
    
    /**
     * 源成本核算组织
     */
    private long sCalorg;
    
    /**
     * 源成本核算类型
     */
    private String sAccounttype;
    
    /**
     * 源计量维度
     */
    private String sDividebasis;
    
    /**
     * 源计算维度
     */
    private String sCaldimension;
    
    /**
     * 源计量维度取值
     */
    private String sDividebasisval;
    
    /**
     * 源计算维度取值
     */
    private String sCaldimensionval;
    
    /**
     * 源账簿日期
     */
    private Date sBookdate;
    
    /**
     * 源单据审核时间
     */
    private Date sAuditdate;
    
    /**
     * 源业务单据ID
     */
    private long sBizbillid;
    
    /**
     * 源单据编号
     */
    private String sBillno;
    
    /**
     * 源业务实体
     */
    private String sBizentity;
    
    /**
     * 源仓库所属组织
     */
    private long sStorageorgunit;
    
    /**
     * 源仓库
     */
    private long sWarehouse;
    
    /**
     * 源基本数量
     */
    private BigDecimal sBaseqty;
    
    /**
     * 源单位在途单价
     */
    private BigDecimal sUnitactualcost;
    
    /**
     * 源在途金额
     */
    private BigDecimal sActualcost;
    
    /**
     * 目标成本账户
     */
    private long tCostaccount;
    
    /**
     * 目标成本计算范围
     */
    private long tCalrange;
    
    /**
     * 目标物料
     */
    private long tMaterial;
    
    /**
     * 目标期间
     */
    private long tPeriod;
    
    /**
     * 目标成本核算组织
     */
    private long tCalorg;
    
    /**
     * 成本核算类型
     */
    private String tAccounttype;
    
    /**
     * 目标计量维度
     */
    private String tDividebasis;
    
    /**
     * 目标计算维度
     */
    private String tCaldimension;
    
    /**
     * 目标计量维度取值
     */
    private String tDividebasisval;
    
    /**
     * 目标计算维度取值
     */
    private String tCaldimensionval;
    
    /**
     * 目标账簿日期
     */
    private Date tBookdate;
    
    /**
     * 目标单据审核日期
     */
    private Date tAuditdate;
    
    /**
     * 目标业务单据ID
     */
    private long tBizbillid;
    
    /**
     * 目标单据编号
     */
    private String tBillno;
    
    /**
     * 目标业务实体
     */
    private String tBizentity;
    
    /**
     * 目标仓库所属组织
     */
    private long tStorageorgunit;
    
    /**
     * 目标仓库
     */
    private long tWarehouse;
    
    /**
     * 目标基本数量
     */
    private BigDecimal tBaseqty;
    
    /**
     * 目标单位在途单价
     */
    private BigDecimal tUnitactualcost;
    
    /**
     * 目标在途金额
     */
    private BigDecimal tActualcost;
    
    /**
     * 源顺序
     */
    private int sSccId;
    
    /**
     * 目标顺序
     */
    private int tSccId;
    
    /**
     * 分组表
     */
    private long sortlistid;
    
    /**
     * 分组号
     */
    private long groupno;

    /**
     * 基础单位
     */
    private long sBaseunit;
    
    /**
     * 本位币
     */
    private long sLocalcurrency;
    
    /**
     * 计量维度
     */
    private long sDividebasisid;
    
    /**
     * 计算维度
     */
    private long sCaldimensionid;
    
    /**
     * 基础单位
     */
    private long tBaseunit;
    
    /**
     * 本位币
     */
    private long tLocalcurrency;
    
    /**
     * 计量维度
     */
    private long tDividebasisid;
    
    /**
     * 计算维度
     */
    private long tCaldimensionid;

    public String getSdimensionkey() {
        return sdimensionkey;
    }

    /**
     * Changing sdimensionkey, or tdimensionkey through its setter, changes equals and hashCode. An
     * object already stored in a hash-based collection can then no longer be found there.
     */
    public void setSdimensionkey(String sdimensionkey) {
        this.sdimensionkey = sdimensionkey;
    }

    public String getTdimensionkey() {
        return tdimensionkey;
    }

    public void setTdimensionkey(String tdimensionkey) {
        this.tdimensionkey = tdimensionkey;
    }

    /**
     * The long fields start at 0 and have no unset marker, so a getter returning 0 cannot
     * distinguish a missing id from a stored zero.
     */
    public long getsCostaccount() {
        return sCostaccount;
    }

    public void setsCostaccount(long sCostaccount) {
        this.sCostaccount = sCostaccount;
    }

    public long getsCalrange() {
        return sCalrange;
    }

    public void setsCalrange(long sCalrange) {
        this.sCalrange = sCalrange;
    }

    public long getsMaterial() {
        return sMaterial;
    }

    public void setsMaterial(long sMaterial) {
        this.sMaterial = sMaterial;
    }

    public long getsPeriod() {
        return sPeriod;
    }

    public void setsPeriod(long sPeriod) {
        this.sPeriod = sPeriod;
    }

    public long getsCalorg() {
        return sCalorg;
    }

    public void setsCalorg(long sCalorg) {
        this.sCalorg = sCalorg;
    }

    /**
     * String fields, like the Date and BigDecimal ones, stay null until set.
     */
    public String getsAccounttype() {
        return sAccounttype;
    }

    public void setsAccounttype(String sAccounttype) {
        this.sAccounttype = sAccounttype;
    }

    public String getsDividebasis() {
        return sDividebasis;
    }

    public void setsDividebasis(String sDividebasis) {
        this.sDividebasis = sDividebasis;
    }

    public String getsCaldimension() {
        return sCaldimension;
    }

    public void setsCaldimension(String sCaldimension) {
        this.sCaldimension = sCaldimension;
    }

    public String getsDividebasisval() {
        return sDividebasisval;
    }

    public void setsDividebasisval(String sDividebasisval) {
        this.sDividebasisval = sDividebasisval;
    }

    public String getsCaldimensionval() {
        return sCaldimensionval;
    }

    public void setsCaldimensionval(String sCaldimensionval) {
        this.sCaldimensionval = sCaldimensionval;
    }

    public long gettCostaccount() {
        return tCostaccount;
    }

    public void settCostaccount(long tCostaccount) {
        this.tCostaccount = tCostaccount;
    }

    public long gettCalrange() {
        return tCalrange;
    }

    public void settCalrange(long tCalrange) {
        this.tCalrange = tCalrange;
    }

    public long gettMaterial() {
        return tMaterial;
    }

    public void settMaterial(long tMaterial) {
        this.tMaterial = tMaterial;
    }

    public long gettPeriod() {
        return tPeriod;
    }

    public void settPeriod(long tPeriod) {
        this.tPeriod = tPeriod;
    }

    public long gettCalorg() {
        return tCalorg;
    }

    public void settCalorg(long tCalorg) {
        this.tCalorg = tCalorg;
    }

    public String gettAccounttype() {
        return tAccounttype;
    }

    public void settAccounttype(String tAccounttype) {
        this.tAccounttype = tAccounttype;
    }

    public String gettDividebasis() {
        return tDividebasis;
    }

    public void settDividebasis(String tDividebasis) {
        this.tDividebasis = tDividebasis;
    }

    public String gettCaldimension() {
        return tCaldimension;
    }

    public void settCaldimension(String tCaldimension) {
        this.tCaldimension = tCaldimension;
    }

    public String gettDividebasisval() {
        return tDividebasisval;
    }

    public void settDividebasisval(String tDividebasisval) {
        this.tDividebasisval = tDividebasisval;
    }

    public String gettCaldimensionval() {
        return tCaldimensionval;
    }

    public void settCaldimensionval(String tCaldimensionval) {
        this.tCaldimensionval = tCaldimensionval;
    }

    /**
     * Returns the stored Date object itself, so changing it through the returned reference also
     * changes this record's value.
     */
    public Date getsBookdate() {
        return sBookdate;
    }

    /**
     * Keeps the caller's Date reference, so later changes the caller makes to that Date show up
     * here.
     */
    public void setsBookdate(Date sBookdate) {
        this.sBookdate = sBookdate;
    }

    public Date getsAuditdate() {
        return sAuditdate;
    }

    public void setsAuditdate(Date sAuditdate) {
        this.sAuditdate = sAuditdate;
    }

    public Date gettBookdate() {
        return tBookdate;
    }

    public void settBookdate(Date tBookdate) {
        this.tBookdate = tBookdate;
    }

    public Date gettAuditdate() {
        return tAuditdate;
    }

    public void settAuditdate(Date tAuditdate) {
        this.tAuditdate = tAuditdate;
    }

    public long getsBizbillid() {
        return sBizbillid;
    }

    public void setsBizbillid(long sBizbillid) {
        this.sBizbillid = sBizbillid;
    }

    public String getsBillno() {
        return sBillno;
    }

    public void setsBillno(String sBillno) {
        this.sBillno = sBillno;
    }

    public String getsBizentity() {
        return sBizentity;
    }

    public void setsBizentity(String sBizentity) {
        this.sBizentity = sBizentity;
    }

    public long getsStorageorgunit() {
        return sStorageorgunit;
    }

    public void setsStorageorgunit(long sStorageorgunit) {
        this.sStorageorgunit = sStorageorgunit;
    }

    public long getsWarehouse() {
        return sWarehouse;
    }

    public void setsWarehouse(long sWarehouse) {
        this.sWarehouse = sWarehouse;
    }

    /**
     * Returns null until set, so any arithmetic on the result needs a null check first.
     */
    public BigDecimal getsBaseqty() {
        return sBaseqty;
    }

    public void setsBaseqty(BigDecimal sBaseqty) {
        this.sBaseqty = sBaseqty;
    }

    public BigDecimal getsUnitactualcost() {
        return sUnitactualcost;
    }

    public void setsUnitactualcost(BigDecimal sUnitactualcost) {
        this.sUnitactualcost = sUnitactualcost;
    }

    public BigDecimal getsActualcost() {
        return sActualcost;
    }

    public void setsActualcost(BigDecimal sActualcost) {
        this.sActualcost = sActualcost;
    }

    /**
     * These target getters and setters sit apart from the other target members, but each pair
     * still reads and writes only its own field.
     */
    public long gettBizbillid() {
        return tBizbillid;
    }

    public void settBizbillid(long tBizbillid) {
        this.tBizbillid = tBizbillid;
    }

    public String gettBillno() {
        return tBillno;
    }

    public void settBillno(String tBillno) {
        this.tBillno = tBillno;
    }

    public String gettBizentity() {
        return tBizentity;
    }

    public void settBizentity(String tBizentity) {
        this.tBizentity = tBizentity;
    }

    public long gettStorageorgunit() {
        return tStorageorgunit;
    }

    public void settStorageorgunit(long tStorageorgunit) {
        this.tStorageorgunit = tStorageorgunit;
    }

    public long gettWarehouse() {
        return tWarehouse;
    }

    public void settWarehouse(long tWarehouse) {
        this.tWarehouse = tWarehouse;
    }

    public BigDecimal gettBaseqty() {
        return tBaseqty;
    }

    public void settBaseqty(BigDecimal tBaseqty) {
        this.tBaseqty = tBaseqty;
    }

    public BigDecimal gettUnitactualcost() {
        return tUnitactualcost;
    }

    public void settUnitactualcost(BigDecimal tUnitactualcost) {
        this.tUnitactualcost = tUnitactualcost;
    }

    public BigDecimal gettActualcost() {
        return tActualcost;
    }

    public void settActualcost(BigDecimal tActualcost) {
        this.tActualcost = tActualcost;
    }

    /**
     * An int that stays 0 until set, as tSccId does.
     */
    public int getsSccId() {
        return sSccId;
    }

    public void setsSccId(int sSccId) {
        this.sSccId = sSccId;
    }

    public int gettSccId() {
        return tSccId;
    }

    public void settSccId(int tSccId) {
        this.tSccId = tSccId;
    }

    /**
     * sortlistid and groupno are longs that also read 0 until set.
     */
    public long getSortlistid() {
        return sortlistid;
    }

    public void setSortlistid(long sortlistid) {
        this.sortlistid = sortlistid;
    }

    public long getGroupno() {
        return groupno;
    }

    public void setGroupno(long groupno) {
        this.groupno = groupno;
    }

    /**
     * These unit, currency and dimension id fields are longs, separate from the String-valued
     * sDividebasis and sCaldimension fields, and read 0 until set.
     */
    public long getsBaseunit() {
        return sBaseunit;
    }

    public void setsBaseunit(long sBaseunit) {
        this.sBaseunit = sBaseunit;
    }

    public long getsLocalcurrency() {
        return sLocalcurrency;
    }

    public void setsLocalcurrency(long sLocalcurrency) {
        this.sLocalcurrency = sLocalcurrency;
    }

    public long getsDividebasisid() {
        return sDividebasisid;
    }

    public void setsDividebasisid(long sDividebasisid) {
        this.sDividebasisid = sDividebasisid;
    }

    public long getsCaldimensionid() {
        return sCaldimensionid;
    }

    public void setsCaldimensionid(long sCaldimensionid) {
        this.sCaldimensionid = sCaldimensionid;
    }

    public long gettBaseunit() {
        return tBaseunit;
    }

    public void settBaseunit(long tBaseunit) {
        this.tBaseunit = tBaseunit;
    }

    public long gettLocalcurrency() {
        return tLocalcurrency;
    }

    public void settLocalcurrency(long tLocalcurrency) {
        this.tLocalcurrency = tLocalcurrency;
    }

    public long gettDividebasisid() {
        return tDividebasisid;
    }

    public void settDividebasisid(long tDividebasisid) {
        this.tDividebasisid = tDividebasisid;
    }

    public long gettCaldimensionid() {
        return tCaldimensionid;
    }

    /**
     * Like every setter in this class, it stores its argument as given, without validation or
     * copying.
     */
    public void settCaldimensionid(long tCaldimensionid) {
        this.tCaldimensionid = tCaldimensionid;
    }
}
