-- P17 charge-off pre-check: the P9 data (two AP write-offs of January purchase receipts in
-- February) with both write-offs' AP bills already charged off (e_hadwrittenoff), so the split
-- records are checked by the charge-off validation and the write-offs are charged off.
RUNSCRIPT FROM 'src/test/resources/writeoff/P9.sql';
UPDATE t_ap_verifyrecordentry SET fe_hadwrittenoff = '1';
