-- C1 after C1move.sql and "C1 op=init bills=1101 acct=801": adjustment bill 1201 adds 10 to sub-element 31 of
-- material 101 and 4 to material 102.
INSERT INTO t_cal_costadjustbill (fid, fbillno, fcostaccountid, fcalorgid, fbillstatus, fcurrencyid, fauditdate, fbookdate, fisupdatecost) VALUES
 (1201, 'ADJ-1', 801, 901, 'C', 1, '2026-03-05', '2026-03-05', '1');
INSERT INTO t_cal_costadjustbillentry (fentryid, fid, fseq, fmaterialid, faccounttype, fqueuetype, fadjustamt, finvbillentryid, fcalrangeid, fbaseunitid, fstorageorgunitid, fsignnum) VALUES
 (2201, 1201, 1, 101, 'A', '0', 10, 2102, 0, 61, 901, 1), (2202, 1201, 2, 102, 'A', '0', 4, 2103, 0, 61, 901, 1);
INSERT INTO t_cal_costadjust_detail (fdetailid, fentryid, fseq, fcostelementid, fcostsubelementid, fmaterialid, fadjustamt) VALUES
 (3201, 2201, 1, 41, 31, 101, 10), (3202, 2202, 1, 41, 31, 102, 4);
