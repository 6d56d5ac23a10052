package kd.fi.cal.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class PriceJobsTest {

    private static Object run(String db, String data, String job, String... args) throws Exception {
        CalStart.open("jdbc:h2:mem:price_" + db + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer", new File("src/test/resources/price/" + data));
        Map<String, String> params = new HashMap<>();
        for (String kv : args) {
            params.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        return CalStart.run(job, params);
    }

    private static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    @Test
    void r9SharesByQuantityLastTakesRemainder() throws Exception {
        Map<?, ?> out = (Map<?, ?>) run("r9a", "R9.sql", "R9", "records=101,102", "standard=baseqty", "amt=100",
                "taxamt=13", "currency=1", "billcurrency=7", "exratetable=1", "date=2026-03-01");
        assertEquals(List.of(dec("0.00"), dec("0.00"), dec("0.00"), dec("0.00")), out.get(1001L));
        assertEquals(List.of(dec("33.33"), dec("4.76"), dec("4.33"), dec("0.62")), out.get(1002L));
        assertEquals(List.of(dec("33.34"), dec("4.76"), dec("4.34"), dec("0.62")), out.get(1004L));
    }

    @Test
    void r9AmountStandardIsExchangedToStandardCurrency() throws Exception {
        Map<?, ?> out = (Map<?, ?>) run("r9b", "R9.sql", "R9", "records=101,102", "standard=actualcost", "amt=100",
                "currency=1", "billcurrency=7", "exratetable=1", "date=2026-03-01");
        // standards 0, 10 CNY, 10 USD = 70 CNY, 20 USD = 140 CNY
        assertEquals(dec("4.55"), ((List<?>) out.get(1002L)).get(0));
        assertEquals(dec("31.82"), ((List<?>) out.get(1003L)).get(0));
        assertEquals(dec("63.63"), ((List<?>) out.get(1004L)).get(0));
    }

    @Test
    void r9ZeroStandardSumIsRefused() {
        KDBizException e = assertThrows(KDBizException.class,
                () -> run("r9c", "R9.sql", "R9", "records=103", "standard=baseqty", "amt=100", "currency=1"));
        assertTrue(e.getMessage().contains("基本数量"));
    }
}
