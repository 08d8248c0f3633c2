-- Sample league for the league server's stand-in (serve.sh): two rounds, four teams.
INSERT INTO equipos (id, name, abbr, colores) VALUES
 (1, 'Deportes Norte', 'NOR', '#1E3A8A,#FFFFFF'),
 (2, 'Unión Sur', 'SUR', '#B91C1C,#FFFFFF'),
 (3, 'Atlético Costa', 'COS', '#FACC15,#111111'),
 (4, 'Real Cordillera', 'COR', '#15803D,#FFFFFF');

INSERT INTO jugadores (id, name, team) VALUES
 (1, 'Mateo Rojas', 1), (2, 'Lucas Díaz', 2), (3, 'Tomás Vera', 3),
 (4, 'Benjamín Soto', 4), (5, 'Diego Fuentes', 1);

-- Round 1 is finished (status 1); round 2 has a live match (status 0, its clock runs from reloj,
-- set when the file is built) and an unplayed one (status -1).
INSERT INTO partidos (id, diahora, ronda, team1, team2, goles1, goles2, status, pts, sts, ptsend, stsend, reloj, yt, notif) VALUES
 (1, '2026-12-05 18:00', 1, 1, 2, 2, 1, 1, 60, 3300, 2820, 6180, 1796493600, '', 0),
 (2, '2026-12-06 18:00', 1, 3, 4, 0, 1, 1, 60, 3300, 2820, 6180, 1796580000, '', 0),
 (3, '2026-12-13 18:00', 2, 1, 3, 1, 0, 0, 60, 0, 0, 0, CAST(strftime('%s', 'now') AS INTEGER) - 1500, 'Xy12ab34Cd5', 0),
 (4, '2026-12-14 18:00', 2, 2, 4, 0, 0, -1, 0, 0, 0, 0, 0, '', 0);

INSERT INTO goles (id, team, match, player, minute, secs, viewed, raters, rate, syncstring) VALUES
 (1, 1, 1, 1, 10, 660, 40, 10, 4, ''),
 (2, 1, 1, 5, 30, 1860, 25, 6, 3, ''),
 (3, 2, 1, 2, 70, 4500, 12, 3, 2, ''),
 (4, 4, 2, 0, 55, 0, 0, 0, 0, ''),
 (5, 1, 3, 1, 12, 780, 0, 0, 0,
  '{"videoid":"Xy12ab34Cd5","sync":[{"sq":"101","lmt":"1765000000","dur":"5.005","clen":[{"res":720,"val":"900000"},{"res":360,"val":"250000"}]},{"sq":"102","lmt":"1765000000","dur":"5","clen":[{"res":360,"val":"251000"}]}]}');
