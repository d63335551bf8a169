@file:JvmName("Rs2ClientKt")

package com.zalnotec.instore.kardreader.magtek.common.rs2
