// Stand-in demand worker script: decodes one danmaku segment, one "progressMs|text" per line.
function decodeSegment(segment) {
    var danmaku = [];
    var lines = String(segment.data).split('\n');
    for (var i = 0; i < lines.length; i++) {
        var split = lines[i].indexOf('|');
        if (split < 0) continue;
        var item = {progressMs: parseInt(lines[i].substring(0, split), 10), text: lines[i].substring(split + 1)};
        danmaku.push(item);
    }
    return {index: segment.index, danmaku: danmaku};
}
cron.onWorkerMessage = function (text) {
    return JSON.stringify(decodeSegment(JSON.parse(text)));
};
