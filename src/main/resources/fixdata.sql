-- Offsets per 0.1-degree cell, read by GMapFix. lockey joins the digits of (int)(lng*10) and
-- (int)(lat*10): longitude 110.75, latitude 30.77 is cell 1107307.
CREATE TABLE IF NOT EXISTS fixdata (lockey INTEGER PRIMARY KEY, offset_lng REAL, offset_lat REAL);
