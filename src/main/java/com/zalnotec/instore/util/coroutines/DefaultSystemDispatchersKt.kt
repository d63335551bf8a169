package com.zalnotec.instore.util.coroutines
