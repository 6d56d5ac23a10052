-- Stand-in for the inventory application's DB parameter table (key fkey, value fvalue of the parameter set fid).
CREATE TABLE IF NOT EXISTS t_im_invdbparam (
    fid BIGINT NOT NULL,
    fkey VARCHAR(100) NOT NULL,
    fvalue VARCHAR(500)
);
