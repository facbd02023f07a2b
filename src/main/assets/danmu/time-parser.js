// Finds time points such as 3:20 or 1:02:03 (full-width colons too) in a danmaku text, in ms.
function __djParseTimes(text) {
    var found = [];
    var pattern = /(\d{1,2})[:\uff1a](\d{2})(?:[:\uff1a](\d{2}))?(?![\d:\uff1a])/g;
    var match;
    while ((match = pattern.exec(String(text))) !== null) {
        var before = match.index > 0 ? String(text).charAt(match.index - 1) : '';
        if (/[\d:\uff1a]/.test(before)) continue;
        var hours = match[3] === undefined ? 0 : parseInt(match[1], 10);
        var minutes = parseInt(match[3] === undefined ? match[1] : match[2], 10);
        var seconds = parseInt(match[3] === undefined ? match[2] : match[3], 10);
        if (minutes >= 60 || seconds >= 60) continue;
        found.push(((hours * 60 + minutes) * 60 + seconds) * 1000);
    }
    return found;
}

function __djFormat(ms) {
    var total = Math.floor(ms / 1000);
    var seconds = total % 60;
    var minutes = Math.floor(total / 60) % 60;
    var hours = Math.floor(total / 3600);
    var tail = (seconds < 10 ? '0' : '') + seconds;
    if (hours > 0) return hours + ':' + (minutes < 10 ? '0' : '') + minutes + ':' + tail;
    return minutes + ':' + tail;
}
