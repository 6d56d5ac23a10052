/*
 * Runs the pricing and cost-record jobs, R1 to R9 and once P1, each against a database opened with
 * a price data file, and checks their answers and the rows they write. The run helper opens the
 * database and runs the job in one call, and at digs one field out of a map nested in the answer.
 * Amounts are compared through same, by compareTo, so 13 matches 13.0000000000, while rows reads
 * any table straight through the store's JDBC connection. Answers are keyed by Long entry ids or
 * by row keys, and the boxed type of the key passed to at has to match the job's.
 */
package kd.fi.cal.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.bos.exception.KDBizException;

class PriceJobsTest {

    /**
     * Prefixes the names, so run("r9a", "R9.sql", ...) opens price_r9a with price/R9.sql; the
     * answer is left as Object since jobs return maps, strings or null.
     */
    private static Object run(String db, String data, String job, String... args) throws Exception {
        JobTests.open("price_" + db, "price/" + data);
        return JobTests.run(job, args);
    }

    private static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    /**
     * Fails with a NullPointerException if the outer key is missing, since the cast null is then
     * dereferenced.
     */
    private static Object at(Map<?, ?> out, Object key, Object field) {
        return ((Map<?, ?>) out.get(key)).get(field);
    }

    /**
     * Compares by value, not scale, and shows the actual value when it fails; a null actual fails
     * with an exception.
     */
    private static void same(String expected, Object actual) {
        assertEquals(0, dec(expected).compareTo((BigDecimal) actual), String.valueOf(actual));
    }

    @Test
    void r9SharesByQuantityLastTakesRemainder() throws Exception {
        // One hundred is shared over the records' entries by base quantity; the answer maps each
        // entry id to four amounts.
        Map<?, ?> out = (Map<?, ?>) run("r9a", "R9.sql", "R9", "records=101,102", "standard=baseqty", "amt=100",
                "taxamt=13", "currency=1", "billcurrency=7", "exratetable=1", "date=2026-03-01");
        // Entry 1001 gets nothing in any of the four columns.
        assertEquals(List.of(dec("0.00"), dec("0.00"), dec("0.00"), dec("0.00")), out.get(1001L));
        assertEquals(List.of(dec("33.33"), dec("4.76"), dec("4.33"), dec("0.62")), out.get(1002L));
        // 1004 takes 33.34 where 1002 takes 33.33: the last share takes what rounding leaves.
        assertEquals(List.of(dec("33.34"), dec("4.76"), dec("4.34"), dec("0.62")), out.get(1004L));
    }

    @Test
    void r9AmountStandardIsExchangedToStandardCurrency() throws Exception {
        Map<?, ?> out = (Map<?, ?>) run("r9b", "R9.sql", "R9", "records=101,102", "standard=actualcost", "amt=100",
                "currency=1", "billcurrency=7", "exratetable=1", "date=2026-03-01");
        // standards 0, 10 CNY, 10 USD = 70 CNY, 20 USD = 140 CNY
        assertEquals(dec("4.55"), ((List<?>) out.get(1002L)).get(0));
        // 70 of 220 times 100 is 31.818, rounded to 31.82.
        assertEquals(dec("31.82"), ((List<?>) out.get(1003L)).get(0));
        // 140 of 220 would round to 63.64, but 100 − 4.55 − 31.82 leaves 63.63 for the last share.
        assertEquals(dec("63.63"), ((List<?>) out.get(1004L)).get(0));
    }

    @Test
    void r9ZeroStandardSumIsRefused() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> run("r9c", "R9.sql", "R9", "records=103", "standard=baseqty", "amt=100", "currency=1"));
        assertTrue(e.getMessage().contains("基本数量"));
    }

    private static List<Map<String, Object>> rows(String sql) throws Exception {
        List<Map<String, Object>> out = new ArrayList<>();
        // Both statement and result set are closed here; the connection from Store.connection is
        // left open.
        try (Statement st = Store.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Labels are lower-cased, so callers look columns up as fentryid and funitcost
                    // whatever case the database reports.
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                out.add(row);
            }
        }
        return out;
    }

    @Test
    void r1PricesBySchemeRowsThenReferenceCost() throws Exception {
        // Five entries are priced; the answer maps each priced entry id to its result text.
        Map<?, ?> out = (Map<?, ?>) run("r1a", "R1.sql", "R1", "entries=3011,3012,3013,3014,3021");
        // latest audited in-record not after the target's book date, then recent cost, then reference cost
        assertTrue(out.get(3011L).toString().startsWith("true {unitactualcost=13.0"), out.toString());
        assertTrue(out.get(3021L).toString().startsWith("true {unitactualcost=12.5"), out.toString());
        assertTrue(out.get(3012L).toString().startsWith("true {unitactualcost=15}"), out.toString());
        // A reference cost result is keyed by 773175233367685120 rather than unitactualcost.
        assertTrue(out.get(3013L).toString().startsWith("true {773175233367685120=8.0"), out.toString());
        // Only four entries get a price; one of the five is left out of the map.
        assertEquals(4, out.size());
        // Each priced entry gets one log row, ordered by entry id.
        List<Map<String, Object>> logs = rows("select fentryid, fpricestatus, funitcost from t_cal_costpricelog order by fentryid");
        assertEquals(4, logs.size());
        same("13", logs.get(0).get("funitcost"));
        assertEquals("su", logs.get(3).get("fpricestatus"));
    }

    @Test
    void r1NoEnabledSchemeFallsBackToReferenceCostOrNothingForMonthEnd() throws Exception {
        // With price object M only 3013 is priced, from the reference cost.
        Map<?, ?> out = (Map<?, ?>) run("r1b", "R1.sql", "R1", "entries=3011,3013", "priceobject=M");
        assertEquals(1, out.size());
        assertTrue(out.get(3013L).toString().startsWith("true {773175233367685120=8.0"));
        // With price object C nothing is priced and the answer is null.
        assertEquals(null, CalStart.run("R1", Map.of("entries", "3011,3013", "priceobject", "C")));
    }

    @Test
    void r1SchemeThatThrowsLogsFailuresAndKeepsReferenceCost() throws Exception {
        // The scheme row CPZ makes the pricing throw; the answer still holds one entry priced from
        // the reference cost.
        Map<?, ?> out = (Map<?, ?>) run("r1c", "R1.sql", "R1", "entries=3011,3013", "priceobject=F", "price=CPZ");
        assertEquals(1, out.size());
        // Both entries get a failure log row with status fa.
        assertEquals(2, rows("select * from t_cal_costpricelog where fpricestatus = 'fa'").size());
    }

    @Test
    void r2PricesParameterRows() throws Exception {
        // Rows are separated by semicolons and their fields by colons: key, 10, material, date.
        Map<?, ?> out = (Map<?, ?>) run("r2a", "R1.sql", "R2",
                "rows=1:10:501:2026-03-15;2:10:502:2026-03-15;3:10:503:2026-03-15;4:10:501:2026-03-05");
        same("13", at(out, 1, 773175233367685120L));
        same("15", at(out, 2, 773175233367685120L));
        same("8", at(out, 3, 773175233367685120L));
        // Row 4, dated 03-05, gets 12.5 where row 1, with the same material dated 03-15, gets 13:
        // the date picks the in-record.
        same("12.5", at(out, 4, 773175233367685120L));
        // Each of the four rows logs a success.
        assertEquals(4, rows("select * from t_cal_costpricelog where fpricestatus = 'su'").size());
    }

    @Test
    void r2KeyedRowsGetAPriceFromReferenceCostToo() throws Exception {
        // With entity object im_saloutbill each row's answer carries unitactualcost and a
        // currency.
        Map<?, ?> out = (Map<?, ?>) run("r2b", "R1.sql", "R2", "rows=1:10:501:2026-03-15;3:10:503:2026-03-15",
                "entityobject=im_saloutbill");
        same("13", at(out, 1, "unitactualcost"));
        same("8", at(out, 3, "unitactualcost"));
        assertEquals(1L, at(out, 3, "currency"));
    }

    @Test
    void r7BuildsCostRecordInAccountCurrency() throws Exception {
        // R7 answers with a text that starts with the bill number, the direction and the period.
        String out = (String) run("r7a", "R7.sql", "R7", "bill=401", "account=1");
        assertTrue(out.startsWith("CO-401 OUT period=202603"), out);
        List<Map<String, Object>> entries = rows("select fcalentryid, factualcost, funitactualcost, ffee from t_cal_calcostrecordentry order by fcalentryid");
        assertEquals(2, entries.size());
        // 10 USD at 7 -> 70 CNY over 2; 9 + 3 USD -> 63 + 21 CNY over 3
        same("70", entries.get(0).get("factualcost"));
        same("35", entries.get(0).get("funitactualcost"));
        same("84", entries.get(1).get("factualcost"));
        same("21", entries.get(1).get("ffee"));
        // The new cost record is left with write-off status B.
        assertEquals("B", rows("select fwriteoffstatus from t_cal_calcostrecord").get(0).get("fwriteoffstatus"));
    }

    @Test
    void r7BillBeforeCurrentPeriodIsRefused() {
        // Bill 402 is dated before the current period, and the refusal names that date.
        KDBizException e = assertThrows(KDBizException.class, () -> run("r7b", "R7.sql", "R7", "bill=402", "account=1"));
        assertTrue(e.getMessage().contains("2026-02-20"), e.getMessage());
    }

    @Test
    void r7FieldMappingNeedsOwner() throws Exception {
        // Field mapping rule 1 prefixes entry fields with the entry key billentry.
        Map<?, ?> out = (Map<?, ?>) run("r7c", "R7.sql", "R7", "rule=1", "entity=cal_outcalbill", "bizentity=im_saloutbill",
                "entrykey=billentry");
        assertEquals("billentry.owner", out.get("owner"));
        assertEquals("billentry.material.number", out.get("entry.material"));
        // The selector lists the fields read from the business bill, owner included.
        assertEquals("id,billentry.id,billentry.material.number,bookdate,billentry.owner,billentry.baseqty", out.get("selector"));
        // Rule 2 is refused with a KDBizException, in line with the test's name.
        assertThrows(KDBizException.class, () -> CalStart.run("R7", Map.of("rule", "2", "entity", "cal_outcalbill",
                "bizentity", "im_saloutbill", "entrykey", "billentry")));
    }

    @Test
    void r8RemovesZeroReplenishEntriesAndReopensPredecessors() throws Exception {
        // With del=1 on bill 602, entries 6021 and 6023 are gone and the other entries report
        // their sequence and end period.
        Map<?, ?> out = (Map<?, ?>) run("r8a", "R8.sql", "R8", "bills=602", "del=1");
        assertEquals("seq=1 end=999999", out.get("6011"));
        assertEquals("seq=2 end=202603", out.get("6012"));
        assertEquals("seq=1 end=999999", out.get("6022"));
        assertEquals("seq=2 end=999999", out.get("6024"));
        assertEquals(null, out.get("6021"));
        assertEquals(null, out.get("6023"));
        // The age fields are returned too: bookdate on cal_costrecord_subentity.
        assertEquals(Map.of("cal_costrecord_subentity", "bookdate"), out.get("agefields"));
    }

    @Test
    void r8DroppedEntryReopensOnlyItsPredecessor() throws Exception {
        // Dropping only 6022 leaves 6011 ending at 202603 and 6012 and 6023 ending at 999999.
        Map<?, ?> out = (Map<?, ?>) run("r8b", "R8.sql", "R8", "bills=602", "drop=6022");
        assertEquals("seq=1 end=202603", out.get("6011"));
        assertEquals("seq=2 end=999999", out.get("6012"));
        assertEquals("seq=3 end=999999", out.get("6023"));
    }

    @Test
    void r3PricesSyncedBillAndWritesCostBack() throws Exception {
        // The stored map holds unit cost / actual cost per entry: 52 / 13 is 4 units and 30 / 15
        // is 2, while 3033 stays 0/0.
        Map<?, ?> out = (Map<?, ?>) run("r3a", "R3.sql", "R3", "entity=im_saloutbill", "entrykey=billentry", "bills=9101",
                "orgs=10", "maxdate=2026-03-20");
        assertEquals(Map.of(3031L, "13/52", 3032L, "15/30", 3033L, "0/0"), out.get("stored"));
        // The actual costs are written back to the cost record detail in entry order.
        List<Map<String, Object>> detail = rows("select factualcost from t_cal_costrecord_detail order by fentryid");
        same("52", detail.get(0).get("factualcost"));
        same("30", detail.get(1).get("factualcost"));
        // Two success logs of price type C, one for each priced entry.
        assertEquals(2, rows("select * from t_cal_costpricelog where fpricestatus = 'su' and fpricetype = 'C'").size());
    }

    @Test
    void r3NoSchemeForTheBillTypeOrNoOrgGivesNull() throws Exception {
        // For im_purinbill no scheme applies: the answer is null and no log row is written.
        assertEquals(null, run("r3b", "R3.sql", "R3", "entity=im_purinbill", "entrykey=billentry", "bills=9101", "orgs=10"));
        assertEquals(0, rows("select * from t_cal_costpricelog").size());
    }

    @Test
    void r4RepricesReworkEntriesAndUpdatesBalances() throws Exception {
        Map<?, ?> out = (Map<?, ?>) run("r4a", "R4.sql", "R4", "account=1", "entityobject=cal_costrecord", "priceobject=R");
        // Success 0 here comes with a message naming M504 while the other entries are still priced
        // and stored.
        assertEquals("0", out.get("success"));
        assertTrue(out.get("msg").toString().contains("M504"), out.toString());
        assertEquals(Map.of(3041L, "13/39", 3042L, "8/16", 3043L, "0/0"), out.get("stored"));
        // The two priced entries are marked calculated with price source G.
        assertEquals(2, rows("select * from t_cal_calcostrecordentry where fiscalculated = '1' and fcostpricesource = 'G'").size());
        // One balance post goes out for bill 304.
        assertEquals(1, rows("select * from t_stub_operation where fopkey = 'updatebal' and fbillid = 304").size());
    }

    @Test
    void r4NoSchemeOrNoTargetAnswersWithAResult() throws Exception {
        // Price object Q finds no rework configuration; the job answers with success 0 and a
        // message instead of throwing.
        Map<?, ?> out = (Map<?, ?>) run("r4b", "R4.sql", "R4", "account=1", "entityobject=cal_costrecord", "priceobject=Q");
        assertEquals("0", out.get("success"));
        assertTrue(out.get("msg").toString().contains("返工取价配置"), out.toString());
        // Limiting the run to material 502 with price object R answers success 1.
        out = (Map<?, ?>) CalStart.run("R4", Map.of("account", "1", "materials", "502", "entityobject", "cal_costrecord", "priceobject", "R"));
        assertEquals("1", out.get("success"));
    }

    @Test
    void r4GroupCostPerCostColumnSetsTheUnitColumns() throws Exception {
        Map<?, ?> out = (Map<?, ?>) run("r4c", "R4group.sql", "R4", "account=1", "materials=502", "entityobject=cal_costrecord",
                "priceobject=R");
        // group 801 not by cost element: 120 of the source's 10 pcs, 4 pcs to target 3061 -> material cost 48 at 12
        assertEquals(Map.of(3061L, "12/48"), out.get("stored"), out.toString());
        assertEquals("48.0000000000 12.0000000000;", JobTests.sql("select fmaterialcost, funitmaterialcost"
                + " from t_cal_calcostrecordentry where fentryid = 3061"));
    }

    private static BigDecimal price(Map<?, ?> out, long key) {
        return (BigDecimal) at(out, key, "unitactualcost");
    }

    @Test
    void r5PricesSupplyChainRowsWithReferenceFallback() throws Exception {
        Map<?, ?> out = (Map<?, ?>) run("r5a", "R1.sql", "R5", "rows=1:10:501:2026-03-15;2:10:502:2026-03-15;3:10:503:2026-03-15",
                "account=1", "entityobject=im_saloutbill");
        same("13", price(out, 1));
        same("15", price(out, 2));
        same("8", price(out, 3));
        // R5 answers keyed by Long, so the lookups here pass 1L and price takes a long, unlike
        // R2's Integer keys.
        assertEquals(1L, at(out, 1L, "currency"));
    }

    @Test
    void r5IntegerKeysArePricedToo() throws Exception {
        Map<?, ?> out = (Map<?, ?>) run("r5b", "R1.sql", "R5", "rows=1:10:501:2026-03-15;2:10:502:2026-03-15;3:10:503:2026-03-15",
                "account=1", "entityobject=im_saloutbill", "int=1");
        same("13", price(out, 1));
        same("15", price(out, 2));
        assertEquals(1L, at(out, 3L, "currency"));
    }

    @Test
    void r5ExternalSystemUsesItsOwnPriceObject() throws Exception {
        Map<?, ?> out = (Map<?, ?>) run("r5c", "R1.sql", "R5", "rows=1:10:501:2026-03-15;2:10:502:2026-03-15", "account=1",
                "entityobject=im_saloutbill", "ext=X");
        // With ext=X only row 2 is priced; row 1 is missing from the answer.
        assertEquals(Set.of(2L), out.keySet());
        same("15", price(out, 2));
    }

    /**
     * Entry ids this large only fit a long, so the answer keys are compared as Long.
     */
    private static final String R6_ENTRIES = "entries=900000000000003051,900000000000003052,900000000000003053";

    @Test
    void r6PricesEntriesBySchemesInRangeOrder() throws Exception {
        // PS08 (org range) prices 502 by recent cost, then PS07 prices 501 by the latest cost record
        Map<?, ?> out = (Map<?, ?>) run("r6a", "R1.sql", "R6", R6_ENTRIES, "byentry=1");
        // Only the two entries named in the comment get a price; the third is left out.
        assertEquals(2, out.size());
        same("13", at(out, 900000000000003051L, "unitactualcost"));
        same("15", at(out, 900000000000003052L, "unitactualcost"));
    }

    @Test
    void r6PricesTheCostRecordsThatP1Made() throws Exception {
        // Bills 11 and 12 are submitted and audited by P1 in the database price_r6p1 first.
        JobTests.open("price_r6p1", "submitaudit/bills.sql");
        JobTests.run("P1", "bills=im_purinbill:11,im_purinbill:12");
        // The second open uses the same name, and the query below still finds P1's entries, so the
        // price data joins the rows P1 wrote.
        JobTests.open("price_r6p1", "price/R6_p1.sql");
        // the entry ids that P1 got from the store: M1's two entries at the recent cost 40 / 10
        String[] m1 = JobTests.sql("select fentryid from t_cal_calcostrecordentry where fmaterialid = 501").split(";");
        Map<?, ?> out = (Map<?, ?>) JobTests.run("R6", "entries=" + String.join(",", m1), "byentry=1");
        assertEquals(2, out.size());
        // Recent cost 40 over 10 gives the unit price 4 for both of M1's entries.
        same("4", at(out, Long.valueOf(m1[0]), "unitactualcost"));
        same("4", at(out, Long.valueOf(m1[1]), "unitactualcost"));
    }

    @Test
    void r6MovingAverageGetsDetailPrices() throws Exception {
        // With price object D only 3051 is priced, and its source and number print as null/null.
        Map<?, ?> out = (Map<?, ?>) run("r6b", "R1.sql", "R6", R6_ENTRIES, "priceobject=D");
        assertEquals(Map.of(900000000000003051L, "true {773175233367685120=13.0000000000} null/null"), out);
        // a source of earlier periods when there is none: no price
        Map<?, ?> none = (Map<?, ?>) CalStart.run("R6", Map.of("entries", "900000000000003051", "priceobject", "P"));
        // With price object P the answer's key 0 holds a result starting with false.
        assertTrue(none.get(0L).toString().startsWith("false"), none.toString());
    }

    @Test
    void r6RowsAndNoScheme() throws Exception {
        // Here rows are key:material pairs priced with account 1 and cost price CP1; only row 1 of
        // material 501 gets a price.
        Map<?, ?> out = (Map<?, ?>) run("r6c", "R1.sql", "R6", "rows=1:501;2:504", "account=1", "price=CP1");
        same("13", at(out, 1, "unitactualcost"));
        assertEquals(1, out.size());
        // With price object Z no scheme applies and the answer is null.
        assertEquals(null, CalStart.run("R6", Map.of("entries", "900000000000003051", "priceobject", "Z")));
    }

    @Test
    void r1SummedSourceGivesThePeriodsWeightedAverage() throws Exception {
        // in-records of 501: 10 at 125 and 10 at 130 -> 255 / 20
        Map<?, ?> out = (Map<?, ?>) run("r1d", "R1.sql", "R1", "entries=3011", "priceobject=W");
        // The closing brace right after 12.75 means the average is stored without trailing zeros.
        assertTrue(out.get(3011L).toString().startsWith("true {unitactualcost=12.75}"), out.toString());
    }

    @Test
    void r1EarlierEntryTakesTheReferenceCostInForceAtItsOwnDate() throws Exception {
        JobTests.open("price_r1e", "price/R1.sql");
        // 503 costs 8 from January (RC-1) and 9 from 10 March (RC-2); targets 3013 (03-15) and 3023 (03-05)
        JobTests.exec("INSERT INTO t_cal_referencecost (fid, fnumber, fstatus, fenable, fcostaccountid) VALUES (2, 'RC-2', 'C', '1', 1)",
                "INSERT INTO t_cal_referencecostentry (fentryid, fid, fseq, fmaterialid, feffectdate, funitprice) VALUES (2, 2, 1, 503, '2026-03-10', 9)",
                "INSERT INTO t_cal_calcostrecordentry (fentryid, fid, fseq, fmaterialid, fbaseqty, fispresent) VALUES (3023, 302, 2, 503, 1, '0')");
        Map<?, ?> out = (Map<?, ?>) JobTests.run("R1", "entries=3013,3023", "priceobject=M");
        // Each result ends with the source type and number, ReferenceCost/RC-2 or RC-1, so the
        // effective date of each reference cost is checked too.
        assertEquals(Map.of(3013L, "true {773175233367685120=9.0000000000} ReferenceCost/RC-2",
                3023L, "true {773175233367685120=8.0000000000} ReferenceCost/RC-1"), out);
    }

    @Test
    void r6LaterSchemeRowPricesWhenTheFirstSourceGivesOnlyZeros() throws Exception {
        JobTests.open("price_r6d", "price/R1.sql");
        // PS12 (price object V): the latest unit material cost (0 on the in-records of 501), then the period average
        JobTests.exec("INSERT INTO t_cal_pricelibentry (fentryid, fid, fseq, fpricenum, fpricename, fisdetail, fpriceexp_tag, fentityobjectid)"
                + " VALUES (7, 747819409392815104, 7, 'P05', 'Unit material cost', '0', 'unitmaterialcost', 'cal_costrecord')",
                "INSERT INTO t_cal_pricescheme (fid, fnumber, fname, fenable, fpriceobject, fpricedimension, frangetype) VALUES (12, 'PS12', 'Scheme 12', '1', 'V', 'A', '')",
                "INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (16, 12, 1, 'CP1', 'Latest material cost', 'P05', 'P99')",
                "INSERT INTO t_cal_priceschemeentry (fentryid, fid, fseq, fcostprice, fpricedisplay, fsrcprice, fdestprice) VALUES (17, 12, 2, 'CP4', 'Period average', 'P04', 'P99')");
        // byentry=1 keys the answer by the entry id itself.
        Map<?, ?> out = (Map<?, ?>) JobTests.run("R6", "entries=900000000000003051", "priceobject=V", "byentry=1");
        // in-records of 501: 10 at 125 and 10 at 130 -> 255 / 20
        assertEquals("{900000000000003051={unitactualcost=12.75}}", out.toString());
    }
}
