        // Time points later than the danmaku itself are jump candidates.
        item.targets = [];
        var __djTimes = __djParseTimes(item.text);
        for (var __djIndex = 0; __djIndex < __djTimes.length; __djIndex++) {
            if (__djTimes[__djIndex] > item.progressMs) item.targets.push(__djTimes[__djIndex]);
        }
