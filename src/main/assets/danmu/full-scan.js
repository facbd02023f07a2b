// Gathers the candidates of every segment of the playing video and reports them once all are in.
var __djScan = null;

function __djStart(current) {
    __djScan = {
        workId: String(current.workId), videoId: String(current.videoId),
        durationMs: current.durationMs, totalSegments: current.totalSegments,
        seen: {}, scanned: 0, starts: {}
    };
    __djPoints = [];
    __djOffered = {};
    __djBridge.clear();
}

function __djCollect(result) {
    var scan = __djScan;
    if (scan === null || scan.seen[result.index]) return;
    scan.seen[result.index] = true;
    scan.scanned++;
    for (var i = 0; i < result.danmaku.length; i++) {
        var item = result.danmaku[i];
        var targets = item.targets || [];
        for (var j = 0; j < targets.length; j++) {
            var key = String(targets[j]);
            if (!(key in scan.starts) || item.progressMs < scan.starts[key]) scan.starts[key] = item.progressMs;
        }
    }
    if (__DJ_CONFIG.debug) cron.log('[DanmuJumpJS] scanned ' + scan.scanned + '/' + scan.totalSegments);
    if (scan.scanned < scan.totalSegments) return;
    var points = [];
    for (var target in scan.starts) points.push({targetMs: Number(target), startMs: scan.starts[target]});
    points.sort(function (a, b) { return a.targetMs - b.targetMs; });
    __djPoints = points;
    __djBridge.report({
        durationMs: scan.durationMs, points: points, workId: scan.workId, videoId: scan.videoId,
        scannedSegments: scan.scanned, totalSegments: scan.totalSegments
    });
}
