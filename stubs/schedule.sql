-- Stand-in for the schedule database the app downloads from storage (busDataRT): a small invented
-- network near Ottawa. stubs/server (Harness) runs this file with sqlite-jdbc to build the bucket.
-- Three routes, both directions, twelve stops (Central is a transitway station with two platforms
-- sharing stop code 3000), one shape per trip pattern, a trip every 30 minutes from early morning to
-- late evening, and DaySchedule dates counted from the day the file is run, so it never expires.

CREATE TABLE Stops(stopID TEXT PRIMARY KEY, stopCode TEXT, StopName TEXT, StopLat REAL, StopLong REAL);
INSERT INTO Stops VALUES
    ('CS010', '3000', 'Central Station A', 45.4210, -75.6950),
    ('CS020', '3000', 'Central Station B', 45.4208, -75.6946),
    ('ST101', '1101', 'Elm St / First Ave', 45.4150, -75.7050),
    ('ST102', '1102', 'Elm St / Third Ave', 45.4100, -75.7120),
    ('ST103', '1103', 'Birch Rd / Park Lane', 45.4040, -75.7190),
    ('ST201', '1201', 'Maple Ave / King St', 45.4270, -75.6880),
    ('ST202', '1202', 'Maple Ave / Queen St', 45.4330, -75.6800),
    ('ST203', '1203', 'Lakeview Terminal', 45.4390, -75.6720),
    ('ST301', '1301', 'Cedar St / Bank Rd', 45.4180, -75.6850),
    ('ST302', '1302', 'Cedar St / Hill Rd', 45.4120, -75.6780),
    ('ST303', '1303', 'Oak Park', 45.4060, -75.6700),
    ('ST304', '1304', 'College Campus', 45.4250, -75.7020);

-- keyed by stop CODE: every stop with code 3000 is a platform of Central station
CREATE TABLE TransitWay(stopCode TEXT, Stationname TEXT);
INSERT INTO TransitWay VALUES ('3000', 'Central');

CREATE TABLE OCrouteinfo(Route TEXT, Type TEXT, BackgroundColor TEXT, TextColor TEXT);
INSERT INTO OCrouteinfo VALUES
    ('7', 'Frequent', '#0B5FA5', '#FFFFFF'),
    ('12', 'Local', '#5B5B5B', '#FFFFFF'),
    ('44', 'Connexion', '#F2A900', '#000000');

-- One row per trip pattern (stop list + minute offsets); NewRouteID is the pattern's position.
-- Route 7 towards Lakeview has a short variant from Central for its first morning trips.
CREATE TEMP TABLE Pattern(NewRouteID INTEGER, BusNumber TEXT, BusName TEXT, DirectionID INTEGER,
    DirectionName TEXT, FirstDep INTEGER, LastDep INTEGER, Headway INTEGER, StopList TEXT, TimeList TEXT);
INSERT INTO temp.Pattern VALUES
    (0, '7', 'Lakeview', 0, 'Eastbound', 360, 1410, 30, 'ST103,ST102,ST101,CS010,ST201,ST202,ST203', '0,4,8,13,17,21,26'),
    (1, '7', 'Lakeview', 0, 'Eastbound', 313, 343, 30, 'CS010,ST201,ST202,ST203', '0,4,8,13'),
    (2, '7', 'Birch Park', 1, 'Westbound', 315, 1425, 30, 'ST203,ST202,ST201,CS020,ST101,ST102,ST103', '0,4,8,12,17,21,25'),
    (3, '12', 'Oak Park', 0, 'Eastbound', 310, 1420, 30, 'ST304,CS020,ST301,ST302,ST303', '0,5,9,14,19'),
    (4, '12', 'College', 1, 'Westbound', 325, 1435, 30, 'ST303,ST302,ST301,CS010,ST304', '0,5,10,14,19'),
    (5, '44', 'Lakeview', 0, 'Northbound', 305, 1415, 30, 'ST303,ST302,ST301,ST201,ST202,ST203', '0,5,9,15,19,24'),
    (6, '44', 'Oak Park', 1, 'Southbound', 320, 1430, 30, 'ST203,ST202,ST201,ST301,ST302,ST303', '0,4,9,14,18,23');

-- Schedule codes each route runs under: 7 and 44 have weekday / Saturday / Sunday trips, 12 runs
-- the same trips every day.
CREATE TEMP TABLE RouteSchedule(BusNumber TEXT, Schedule TEXT);
INSERT INTO temp.RouteSchedule VALUES
    ('7', 'WKDY'), ('7', 'SATU'), ('7', 'SUND'),
    ('12', 'ALLD'),
    ('44', 'WKDY'), ('44', 'SATU'), ('44', 'SUND');

-- Lists: stop list of pattern k at position 2k, its times at 2k+1 (positions = ORDER BY EntryIndex)
CREATE TABLE Lists(EntryIndex INTEGER PRIMARY KEY, List TEXT);
INSERT INTO Lists SELECT 2 * NewRouteID, StopList FROM temp.Pattern
    UNION ALL SELECT 2 * NewRouteID + 1, TimeList FROM temp.Pattern;

CREATE TABLE NewRouteTable(NewRouteID INTEGER PRIMARY KEY, Stops INTEGER, Times INTEGER, headsign TEXT);
INSERT INTO NewRouteTable SELECT NewRouteID, 2 * NewRouteID, 2 * NewRouteID + 1, BusName FROM temp.Pattern;

CREATE TABLE shapeIndex(newRouteID TEXT, ShapeID TEXT);
INSERT INTO shapeIndex SELECT CAST(NewRouteID AS TEXT), 'shape-' || NewRouteID FROM temp.Pattern;

-- Google encoded polylines through the pattern's stops, with a street corner between each pair
CREATE TABLE ShapePath(ShapeID TEXT PRIMARY KEY, encodedPath TEXT);
INSERT INTO ShapePath VALUES
    ('shape-0', '_~btGvzcmM?wj@od@??wj@g^??o}@od@??wj@od@??_q@od@??_q@od@?'),
    ('shape-1', 'ghftGvd_mMod@??wj@od@??_q@od@??_q@'),
    ('shape-2', 'wxitG~tzlM?~p@nd@??~p@nd@??fh@ve@??~_Afc@??vj@f^??vj@nd@?'),
    ('shape-3', 'gagtGnp`mMfY??gm@nP??_{@nd@??wj@nd@??_q@'),
    ('shape-4', 'ojctGnhzlM?~p@od@??vj@od@??n}@wQ??vj@_X?'),
    ('shape-5', 'ojctGnhzlMod@??~p@od@??vj@gw@??vQod@??_q@od@??_q@'),
    ('shape-6', 'wxitG~tzlM?~p@nd@??~p@nd@??wQfw@??wj@nd@??_q@nd@?');

CREATE TABLE RouteDirection(busKey TEXT, direction INTEGER);
INSERT INTO RouteDirection SELECT DISTINCT BusNumber || '-' || BusName, DirectionID FROM temp.Pattern;

CREATE TABLE Direction(RouteNumber TEXT, DirectionID INTEGER, direction TEXT, RouteType INTEGER, RouteLabel TEXT);
INSERT INTO Direction SELECT DISTINCT BusNumber, DirectionID, DirectionName, 3, BusName FROM temp.Pattern;

-- Every departure of every pattern, once per schedule code of its route. The old trip id reads
-- route-direction-schedule-HHMM, e.g. 7-0-WKDY-0730.
CREATE TEMP TABLE Trip AS
    WITH RECURSIVE dep(NewRouteID, Start) AS (
        SELECT NewRouteID, FirstDep FROM temp.Pattern
        UNION ALL
        SELECT dep.NewRouteID, dep.Start + p.Headway FROM dep JOIN temp.Pattern p ON p.NewRouteID = dep.NewRouteID
            WHERE dep.Start + p.Headway <= p.LastDep)
    SELECT printf('%s-%d-%s-%02d%02d', p.BusNumber, p.DirectionID, s.Schedule, dep.Start / 60, dep.Start % 60) AS oldRouteID,
           dep.NewRouteID, printf('%02d:%02d', dep.Start / 60, dep.Start % 60) AS StartTime, p.BusName, p.BusNumber,
           p.DirectionID, s.Schedule
    FROM dep JOIN temp.Pattern p ON p.NewRouteID = dep.NewRouteID JOIN temp.RouteSchedule s ON s.BusNumber = p.BusNumber
    ORDER BY p.BusNumber, p.DirectionID, s.Schedule, StartTime;

CREATE TABLE RouteIndex(oldRouteID TEXT, newRouteID TEXT, RouteStartTime TEXT, HeadSign TEXT);
INSERT INTO RouteIndex SELECT oldRouteID, CAST(NewRouteID AS TEXT), StartTime, BusName FROM temp.Trip ORDER BY rowid;

-- one row per route, direction and schedule code: its trips in start order
CREATE TABLE AllBusTrips(BusNumber TEXT, BusName TEXT, Schedule TEXT, RouteList TEXT, route_id TEXT);
INSERT INTO AllBusTrips
    SELECT BusNumber, BusName, Schedule, group_concat(oldRouteID, ','), BusNumber || '-301'
    FROM (SELECT * FROM temp.Trip ORDER BY rowid) GROUP BY BusNumber, DirectionID, Schedule;

-- a week back to about four months ahead of the day this file is run
CREATE TABLE DaySchedule(Date TEXT, ScheduleID TEXT);
INSERT INTO DaySchedule
    WITH RECURSIVE d(n) AS (SELECT -7 UNION ALL SELECT n + 1 FROM d WHERE n < 120)
    SELECT strftime('%Y%m%d', date('now', 'localtime', n || ' days')),
           CASE strftime('%w', date('now', 'localtime', n || ' days'))
               WHEN '0' THEN 'SUND,ALLD' WHEN '6' THEN 'SATU,ALLD' ELSE 'WKDY,ALLD' END
    FROM d;
